package com.torderex.policy

import kotlinx.serialization.Serializable

/** Bir uygulamanın paket adı ve görünen etiketi. */
@Serializable
data class AppInfo(
    val packageName: String,
    val label: String,
)
