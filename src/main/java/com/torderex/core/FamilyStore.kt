package com.torderex.core

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so one DataStore exists per file in the process.
 */
internal val Context.familyDataStore: DataStore<Preferences> by preferencesDataStore(name = "family")
