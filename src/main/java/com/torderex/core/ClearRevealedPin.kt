/*
 * Deletes the revealed PIN entry; the stored PIN hash stays.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearRevealedPin(prefs: MutablePreferences) {
    prefs.remove(FamilyStore.Keys.revealedPin)
}
