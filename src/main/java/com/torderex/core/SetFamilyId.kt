/*
 * Stores the family id, replacing any id saved before it.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFamilyId(prefs: MutablePreferences, id: String) {
    prefs[FamilyStore.Keys.familyId] = id
}
