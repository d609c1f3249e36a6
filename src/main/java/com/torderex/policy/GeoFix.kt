package com.torderex.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Last known device location. [atEpochMs] is when the fix was taken.
 */
@Serializable
data class GeoFix(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    @SerialName("")
    val atEpochMs: Long = 0L,
) {
    override fun toString(): String = "GeoFix(latitude=$latitude, longitude=$longitude$atEpochMs)"
}
