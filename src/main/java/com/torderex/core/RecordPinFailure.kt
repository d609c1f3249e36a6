package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

// After five consecutive failures PIN entry is locked for 15 minutes and the counter restarts.
internal fun recordPinFailure(
    prefs: MutablePreferences,
    lockedUntil: Ref.LongRef,
    now: Long,
) {
    // A missing count reads as zero, so the first failure stores 1.
    val failures = (prefs[FamilyStore.Keys.pinFailures] ?: 0L) + 1
    if (failures >= 5) {
        // Example: now = 1,000,000 ms locks until 1,900,000 (15 × 60,000 ms).
        lockedUntil.element = now + 15 * 60_000L
        prefs[FamilyStore.Keys.pinLockedUntil] = lockedUntil.element
        prefs[FamilyStore.Keys.pinFailures] = 0L
    } else {
        prefs[FamilyStore.Keys.pinFailures] = failures
    }
}
