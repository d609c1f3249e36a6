package com.torderex.core

import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot

/**
 * Bir cihaz için uzaktan çekilen son durum.
 */
data class RemoteSnapshot(
    val policy: FamilyPolicy? = null,
    val usage: UsageSnapshot? = null,
    val location: GeoFix? = null,
    val apps: List<AppInfo>? = null,
    val extraTimeRequest: String? = null,
)
