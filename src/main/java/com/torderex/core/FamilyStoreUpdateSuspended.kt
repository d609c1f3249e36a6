package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.encodeToString

/** Askiya alinan paketlerin kumesini JSON olarak kaydeder. */
internal fun MutablePreferences.updateSuspended(packages: Set<String>) {
    // Saved as a JSON array; an empty set is stored, not removed.
    this[FamilyStore.Keys.suspended] = AppJson.format.encodeToString(packages)
}
