/*
 * Persists the family-control state in one Preferences DataStore, keeping scalars as native values
 * and lists, policies and snapshots as JSON strings through AppJson.format. Reads take the first
 * value of the data flow, while every write runs inside dataStore.edit, so each
 * read-decode-modify-encode of the device list is applied as one atomic transaction. A policy
 * lives either inside a device entry of the JSON device list or in a flat policy entry, and the
 * stored selected-device id decides which one the single-policy updates touch. PIN failures are
 * counted across calls and escalate into timed lockouts until clearPinFailures resets them.
 */
package com.torderex.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString

internal val Context.familyDataStore: DataStore<Preferences> by preferencesDataStore(name = "family")

class FamilyStore(context: Context) {
    // The application context ties every FamilyStore instance to the same process-wide DataStore
    // from the delegate, so they all see one file.
    private val dataStore = context.applicationContext.familyDataStore

    /**
     * Each emission decodes every stored JSON value again (FamilyStoreStateCollector). Enforcement
     * defaults to on when it is unset.
     */
    val state: Flow<FamilyState> = FamilyStoreMappedFlow(dataStore.data, this)

    // Suspends until the mapped flow emits once and returns that snapshot; later changes are not
    // reflected.
    suspend fun current(): FamilyState = state.first()

    // A missing hash comes back as an empty string rather than null.
    suspend fun familyPinHash(): String = dataStore.data.first()[Keys.pinHash] ?: ""

    suspend fun assignedPin(): String = dataStore.data.first()[Keys.assignedPin] ?: ""

    suspend fun protectionTightened(): Boolean = dataStore.data.first()[Keys.tightened] ?: false

    // This class only ever sets the flag to true; none of its methods clears it.
    suspend fun setProtectionTightened() {
        dataStore.edit { it[Keys.tightened] = true }
    }

    /** Returns the lock-out expiry epoch ms (0 = not locked). */
    suspend fun pinLockedUntil(): Long =
        dataStore.data.first()[Keys.pinLockedUntil] ?: 0L

    /** Record a failed unlock attempt; lock out after 5. Returns the updated lockedUntil ms. */
    suspend fun recordPinFailure(now: Long): Long {
        // Captured outside the edit lambda because edit returns the preferences, not a value from
        // the block; stays 0 when this failure causes no lockout.
        var lockedUntil = 0L
        dataStore.edit { prefs ->
            val failures = (prefs[Keys.pinFailures] ?: 0L) + 1L
            prefs[Keys.pinFailures] = failures
            if (failures >= 5) {
                // Worked example: failures 5 to 14 lock for 5 minutes, 15 to 29 for 15, and 30
                // onward for 60; failure 15 at now = 1_000 gives 1_000 + 900_000 = 901_000.
                val duration = when {
                    failures >= 30 -> 60L * 60_000
                    failures >= 15 -> 15L * 60_000
                    else -> 5L * 60_000
                }
                lockedUntil = now + duration
                // The counter is not reset when a lock expires, so later failures keep escalating
                // until clearPinFailures runs.
                prefs[Keys.pinLockedUntil] = lockedUntil
            }
        }
        // Returns 0 for a failure below the threshold even if an earlier, still-active expiry
        // remains stored.
        return lockedUntil
    }

    suspend fun clearPinFailures() {
        // Removing both keys makes pinLockedUntil read 0 and makes the next failure count start
        // again at 1.
        dataStore.edit { prefs ->
            prefs.remove(Keys.pinFailures)
            prefs.remove(Keys.pinLockedUntil)
        }
    }

    suspend fun setFamilyId(id: String) {
        dataStore.edit { it[Keys.familyId] = id }
    }

    /** A revealed PIN is also recorded as the assigned one (SetFamilyPin.kt). */
    suspend fun setFamilyPin(pinHash: String, revealed: String?) {
        // Fully qualified so it calls the top-level function of the same name instead of recursing
        // into this member.
        dataStore.edit { com.torderex.core.setFamilyPin(it, pinHash, revealed) }
    }

    suspend fun clearRevealedPin() {
        dataStore.edit { it.remove(Keys.revealedPin) }
    }

    suspend fun setJoinStatus(status: String) {
        dataStore.edit { it[Keys.joinStatus] = status }
    }

    suspend fun setOwnDevice(deviceId: String, name: String) {
        dataStore.edit {
            it[Keys.ownDevice] = deviceId
            it[Keys.ownName] = name
        }
    }

    suspend fun selectDevice(id: String) {
        dataStore.edit { it[Keys.selected] = id }
    }

    suspend fun replaceDevices(devices: List<ChildDevice>, preferredId: String? = null) {
        dataStore.edit {
            val previous = it[Keys.selected]
            it[Keys.devices] = AppJson.format.encodeToString(devices)
            // Priority is preferredId, then the previous selection, then the first device; with
            // devices [a, b], preferredId c and previous b, b stays selected.
            val selected =
                when {
                    devices.isEmpty() -> null
                    preferredId != null && devices.any { device -> device.id == preferredId } -> preferredId
                    previous != null && devices.any { device -> device.id == previous } -> previous
                    else -> devices.first().id
                }
            // An empty list drops the selection, so updatePolicy and replacePolicy fall back to
            // the flat policy.
            if (selected == null) it.remove(Keys.selected) else it[Keys.selected] = selected
        }
    }

    suspend fun renameDevice(id: String, name: String) {
        dataStore.edit {
            // An unknown id leaves every device unchanged, though the list is still re-encoded and
            // written back.
            val devices = decode<List<ChildDevice>>(it[Keys.devices], emptyList())
            it[Keys.devices] = AppJson.format.encodeToString(
                devices.map { device -> if (device.id == id) device.copy(name = name) else device }
            )
        }
    }

    /** Applies [block] to every device's policy, or to the flat policy when there are no devices. */
    suspend fun updateAllPolicies(block: (FamilyPolicy) -> FamilyPolicy) {
        dataStore.edit { prefs ->
            val devices = decode<List<ChildDevice>>(prefs[Keys.devices], emptyList())
            // When devices exist, the flat policy entry is left as it is.
            if (devices.isEmpty()) {
                val current = decode(prefs[Keys.policy], FamilyPolicy())
                prefs[Keys.policy] = AppJson.format.encodeToString(block(current))
            } else {
                prefs[Keys.devices] = AppJson.format.encodeToString(
                    devices.map { d -> d.copy(policy = block(d.policy)) }
                )
            }
        }
    }

    suspend fun setPendingJoins(joins: List<JoinRequest>) {
        dataStore.edit { it[Keys.joins] = AppJson.format.encodeToString(joins) }
    }

    suspend fun setPairingCode(code: String?) {
        dataStore.edit { it.setPairingCode(code) }
    }

    /** Edits the selected device's policy, or the flat policy when no device is selected. */
    suspend fun updatePolicy(block: (FamilyPolicy) -> FamilyPolicy) {
        dataStore.edit { prefs ->
            val devices = decode<List<ChildDevice>>(prefs[Keys.devices], emptyList())
            val selected = prefs[Keys.selected]
            // If the selected id matches no device, the map changes nothing and the flat policy is
            // not touched either.
            if (devices.isNotEmpty() && selected != null) {
                prefs[Keys.devices] = AppJson.format.encodeToString(
                    devices.map { if (it.id == selected) it.copy(policy = block(it.policy)) else it }
                )
            } else {
                val current = decode<FamilyPolicy>(prefs[Keys.policy], FamilyPolicy())
                prefs[Keys.policy] = AppJson.format.encodeToString(block(current))
            }
        }
    }

    /** Replaces the selected device's policy, or the flat policy when no device is selected. */
    suspend fun replacePolicy(policy: FamilyPolicy) {
        dataStore.edit { prefs ->
            val devices = decode<List<ChildDevice>>(prefs[Keys.devices], emptyList())
            val selected = prefs[Keys.selected]
            if (devices.isNotEmpty() && selected != null) {
                prefs[Keys.devices] = AppJson.format.encodeToString(
                    devices.map { if (it.id == selected) it.copy(policy = policy) else it }
                )
            } else {
                // Written directly without decoding, so the previous flat policy is overwritten
                // wholesale.
                prefs[Keys.policy] = AppJson.format.encodeToString(policy)
            }
        }
    }

    suspend fun updateUsage(usage: UsageSnapshot?) {
        // A null snapshot removes the key instead of storing a JSON null.
        dataStore.edit { putOrRemove(it, Keys.usage, usage) }
    }

    suspend fun updateLocation(location: GeoFix?) {
        dataStore.edit { putOrRemove(it, Keys.location, location) }
    }

    suspend fun updateApps(apps: List<AppInfo>) {
        dataStore.edit { it[Keys.apps] = AppJson.format.encodeToString(apps) }
    }

    /**
     * The revision is written even when the request is cleared; the selected device's request
     * follows (FamilyStoreUpdateRequest.kt).
     */
    suspend fun updateRequest(request: String?, sentAtRevision: Long) {
        // The store is passed in because the extension function runs against the edit's
        // MutablePreferences; a blank request is cleared the same way as null.
        dataStore.edit { it.updateRequest(request, sentAtRevision, this) }
    }

    suspend fun updateSuspended(packages: Set<String>) {
        // The set is stored as a JSON array of package names.
        dataStore.edit { it[Keys.suspended] = AppJson.format.encodeToString(packages) }
    }

    suspend fun setEnforcementEnabled(enabled: Boolean) {
        dataStore.edit { it[Keys.enforcement] = enabled }
    }

    // A missing value returns the fallback without parsing, and any decoding exception also yields
    // the fallback; reified T lets decodeFromString resolve the serializer at each call site.
    private inline fun <reified T> decode(raw: String?, fallback: T): T =
        if (raw == null) fallback
        else runCatching { AppJson.format.decodeFromString<T>(raw) }.getOrDefault(fallback)

    // Reified so encodeToString can resolve T's serializer.
    private inline fun <reified T> putOrRemove(
        prefs: MutablePreferences,
        key: Preferences.Key<String>,
        value: T?,
    ) {
        if (value == null) {
            prefs.remove(key)
        } else {
            prefs[key] = AppJson.format.encodeToString(value)
        }
    }

    // Internal so the extension files in this package write the same keys; the string names are
    // the on-disk identifiers, so renaming one leaves existing stored data unread.
    internal object Keys {
        val code = stringPreferencesKey("pairing_code")
        val familyId = stringPreferencesKey("family_id")
        val pinHash = stringPreferencesKey("family_pin_hash")
        val revealedPin = stringPreferencesKey("revealed_pin")
        val assignedPin = stringPreferencesKey("assigned_pin")
        val devices = stringPreferencesKey("devices")
        val selected = stringPreferencesKey("selected_device")
        val joins = stringPreferencesKey("pending_joins")
        val ownDevice = stringPreferencesKey("own_device")
        val ownName = stringPreferencesKey("own_name")
        val joinStatus = stringPreferencesKey("join_status")
        val policy = stringPreferencesKey("policy")
        val usage = stringPreferencesKey("usage")
        val location = stringPreferencesKey("location")
        val apps = stringPreferencesKey("apps")
        val request = stringPreferencesKey("extra_request")
        val requestRevision = longPreferencesKey("request_revision")
        val suspended = stringPreferencesKey("suspended")
        val enforcement = booleanPreferencesKey("enforcement_enabled")
        val tightened = booleanPreferencesKey("protection_tightened")
        /**
         * The count is stored as a Long and compared against the 5, 15 and 30 thresholds in
         * recordPinFailure.
         */
        val pinFailures = longPreferencesKey("pin_failures")
        val pinLockedUntil = longPreferencesKey("pin_locked_until")
    }
}
