/*
 * Turns a flow of preference snapshots into a flow of FamilyState: each collect starts a new
 * upstream collection, and FamilyStoreStateCollector maps every snapshot before it reaches the
 * collector.
 */
package com.torderex.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FamilyStoreMappedFlow(
    private val upstream: Flow<Preferences>,
    private val store: FamilyStore
) : Flow<FamilyState> {
    override suspend fun collect(collector: FlowCollector<FamilyState>) {
        upstream.collect(FamilyStoreStateCollector(collector, store))
    }
}
