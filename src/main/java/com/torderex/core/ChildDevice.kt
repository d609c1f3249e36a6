package com.torderex.core

import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlinx.serialization.Serializable

// Bir çocuk cihazının kaydı: kimlik, ad, üye uid'i, politika, kullanım, konum, uygulamalar ve ek süre isteği.
@Serializable
data class ChildDevice(
    val id: String,
    val name: String,
    val memberUid: String = "",
    val policy: FamilyPolicy = FamilyPolicy(),
    val usage: UsageSnapshot? = null,
    val location: GeoFix? = null,
    val apps: List<AppInfo> = emptyList(),
    val extraTimeRequest: String? = null,
)
