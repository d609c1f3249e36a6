/*
 * Overwrites the stored family policy with its JSON encoding, replacing any previous policy whole.
 */
package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import com.torderex.policy.FamilyPolicy

internal fun replacePolicy(prefs: MutablePreferences, policy: FamilyPolicy) {
    prefs[FamilyStore.Keys.policy] = AppJson.format.encodeToString(FamilyPolicy.serializer(), policy)
}
