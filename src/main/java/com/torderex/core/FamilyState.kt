package com.torderex.core

import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot

/** Everything the UI observes about the family and this device. */
data class FamilyState(
    val familyId: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val devices: List<ChildDevice> = emptyList(),
    val pendingJoins: List<JoinRequest> = emptyList(),
    val revealedPin: String? = null,
    val joinStatus: String? = null,
    val pairingCode: String? = null,
    val policy: FamilyPolicy = FamilyPolicy(),
    val usage: UsageSnapshot? = null,
    val location: GeoFix? = null,
    val apps: List<AppInfo> = emptyList(),
    val extraTimeRequest: String? = null,
    /** Policy revision at the moment the extra-time request was sent. */
    val requestSentAtRevision: Long = 0,
    val suspendedPackages: Set<String> = emptySet(),
    /** Whether on-device enforcement is enabled; defaults to true. */
    val enforcementEnabled: Boolean = true,
)
