package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

/** The working pairing code. Null forgets it. */
internal fun MutablePreferences.setPairingCode(code: String?) {
    // Removing the key makes the collected state's pairingCode null.
    if (code == null) remove(FamilyStore.Keys.code) else this[FamilyStore.Keys.code] = code
}
