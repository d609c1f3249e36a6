/*
 * Saves the PIN hash and, if present, its revealed form.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFamilyPin(
    prefs: MutablePreferences,
    pinHash: String,
    revealed: String?,
) {
    prefs[FamilyStore.Keys.pinHash] = pinHash
    if (revealed.isNullOrBlank()) prefs.remove(FamilyStore.Keys.revealedPin) else prefs[FamilyStore.Keys.revealedPin] = revealed
    // A blank value clears the revealed PIN yet keeps any earlier assigned PIN.
    if (!revealed.isNullOrBlank()) prefs[FamilyStore.Keys.assignedPin] = revealed
}
