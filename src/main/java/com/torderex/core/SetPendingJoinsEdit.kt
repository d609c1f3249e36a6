/*
 * Writes the whole pending join list as one JSON string, replacing the previous value;
 * FamilyStoreStateCollector decodes it back.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

/** Persists the pending join requests. */
internal fun MutablePreferences.setPendingJoins(joins: List<JoinRequest>) {
    this[FamilyStore.Keys.joins] = AppJson.format.encodeToString(ListSerializer(JoinRequest.serializer()), joins)
}
