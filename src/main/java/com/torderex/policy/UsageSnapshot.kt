package com.torderex.policy

import kotlinx.serialization.Serializable

/** Foreground usage totals for one day. */
@Serializable
data class UsageSnapshot(
    val dayEpoch: Long = 0,
    val totalForegroundMs: Long = 0,
    val perAppMs: Map<String, Long> = emptyMap(),
)
