/*
 * Saves devices as JSON and keeps the selection on a listed device.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.builtins.ListSerializer

internal fun replaceDevices(
    prefs: MutablePreferences,
    devices: List<ChildDevice>,
    preferredId: String?,
) {
    prefs[FamilyStore.Keys.devices] =
        AppJson.format.encodeToString(ListSerializer(ChildDevice.serializer()), devices)
    // The preferred id takes priority over the stored selection.
    val selected = preferredId ?: prefs[FamilyStore.Keys.selected]
    // An unlisted id falls back to the first device; an empty list keeps the old selection.
    if (selected != null && devices.any { it.id == selected }) {
        prefs[FamilyStore.Keys.selected] = selected
    } else devices.firstOrNull()?.let { prefs[FamilyStore.Keys.selected] = it.id }
}
