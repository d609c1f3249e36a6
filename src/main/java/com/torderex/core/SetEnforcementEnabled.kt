/*
 * Stores whether enforcement is on, overwriting any earlier flag value.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun setEnforcementEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[FamilyStore.Keys.enforcement] = enabled
}
