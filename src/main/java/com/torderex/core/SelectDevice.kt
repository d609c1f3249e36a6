/*
 * Records the selected device id without checking the device list.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun selectDevice(prefs: MutablePreferences, id: String) {
    prefs[FamilyStore.Keys.selected] = id
}
