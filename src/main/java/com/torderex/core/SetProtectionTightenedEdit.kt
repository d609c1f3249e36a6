package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

/** Remembers that the protection has been tightened. */
internal fun MutablePreferences.setProtectionTightened() {
    // Only ever sets true; nothing in this edit clears the flag.
    this[FamilyStore.Keys.tightened] = true
}
