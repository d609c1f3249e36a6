/*
 * Value grouping family id, device id and name; equality compares all three.
 */
package com.torderex.core

data class Membership(
    val familyId: String,
    val deviceId: String,
    val name: String,
)
