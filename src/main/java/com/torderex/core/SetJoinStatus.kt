/*
 * Saves the join status; a null or blank status deletes the entry.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

internal fun setJoinStatus(prefs: MutablePreferences, status: String?) {
    if (status.isNullOrBlank()) prefs.remove(FamilyStore.Keys.joinStatus)
    else prefs[FamilyStore.Keys.joinStatus] = status
}
