/*
 * Resets the PIN failure count to zero and lifts any lockout deadline.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearPinFailures(prefs: MutablePreferences) {
    prefs[FamilyStore.Keys.pinFailures] = 0L
    prefs.remove(FamilyStore.Keys.pinLockedUntil)
}
