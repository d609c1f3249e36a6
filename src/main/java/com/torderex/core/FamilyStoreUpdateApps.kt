/*
 * Writes the app list as JSON into an open edit, under the key FamilyStore.updateApps uses.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import com.torderex.policy.AppInfo

import kotlinx.serialization.encodeToString

/** Uygulama listesini JSON olarak kaydeder. */
internal fun MutablePreferences.updateApps(apps: List<AppInfo>) {
    this[FamilyStore.Keys.apps] = AppJson.format.encodeToString(apps)
}
