/*
 * Serializable value carrying a join code, child uid and proposed name.
 */
package com.torderex.core

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val code: String,
    val childUid: String,
    val proposedName: String,
)
