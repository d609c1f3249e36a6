package com.torderex.core

import kotlinx.serialization.json.Json

/** The one JSON format of the store and the remote documents. */
object AppJson {
    /** Unknown keys are skipped and every default is written, so both app sides read each other. */
    val format: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
