package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

/** Persists which device this handset is and what it is called. */
internal fun MutablePreferences.setOwnDevice(deviceId: String, name: String) {
    // If these keys are never stored, the collected state uses the selected device's id and name.
    this[FamilyStore.Keys.ownDevice] = deviceId
    this[FamilyStore.Keys.ownName] = name
}
