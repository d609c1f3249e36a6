/*
 * Turns one preferences snapshot into one FamilyState and passes it downstream, once for each
 * upstream emission in FamilyStoreMappedFlow. The device list is decoded first because it decides
 * the selected device. The selected device then supplies fallback values for this handset's id and
 * name, and it overrides the separately stored policy, usage, location, apps and extra-time
 * request. Each JSON field is decoded on its own, so one corrupt entry affects only that field.
 */
package com.torderex.core

import androidx.datastore.preferences.core.Preferences
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/** Maps stored preferences to a [FamilyState]; unreadable stored JSON falls back to defaults. */
class FamilyStoreStateCollector(
    private val collector: FlowCollector<FamilyState>,
    private val store: FamilyStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // A missing key or JSON that fails to decode gives an empty list, so no device is selected
        // further down.
        val devices = prefs[FamilyStore.Keys.devices]
            ?.let { runCatching { AppJson.format.decodeFromString(ListSerializer(ChildDevice.serializer()), it) }.getOrNull() }
            .orEmpty()
        // A stored selection that no longer matches a device falls back to the first device.
        var storedSelected = prefs[FamilyStore.Keys.selected]
        if (storedSelected != null && devices.none { it.id == storedSelected }) {
            storedSelected = null
        }
        // With devices [a, c] and a stored selection of b, the selection is cleared and selectedId
        // becomes a; with no devices, selectedId is null.
        val selectedId = storedSelected ?: devices.firstOrNull()?.id
        // selectedId always comes from the list or is null, so this is null only when the device
        // list is empty.
        val selected = devices.firstOrNull { it.id == selectedId }
        val familyId = prefs[FamilyStore.Keys.familyId]
        // Stored values for this handset win; the selected device's id and name are reported only
        // when nothing was stored.
        val ownId = prefs[FamilyStore.Keys.ownDevice] ?: selected?.id
        val ownName = prefs[FamilyStore.Keys.ownName] ?: selected?.name
        // Join JSON that cannot be decoded leaves pendingJoins empty instead of failing the whole
        // emission.
        val joins =
            prefs[FamilyStore.Keys.joins]
                ?.let { runCatching { AppJson.format.decodeFromString(ListSerializer(JoinRequest.serializer()), it) }.getOrNull() }
                .orEmpty()
        val revealed = prefs[FamilyStore.Keys.revealedPin]
        val joinStatus = prefs[FamilyStore.Keys.joinStatus]
        val code = prefs[FamilyStore.Keys.code]
        // The selected device's data wins; otherwise the separately stored values are used.
        val policy =
            (selected?.policy
                ?: prefs[FamilyStore.Keys.policy]
                    ?.let { runCatching { AppJson.format.decodeFromString(FamilyPolicy.serializer(), it) }.getOrNull() }
                ?: FamilyPolicy())
        // Unlike policy and apps, usage and location have no default and stay null when neither
        // source gives a value.
        val usage =
            selected?.usage
                ?: prefs[FamilyStore.Keys.usage]
                    ?.let { runCatching { AppJson.format.decodeFromString(UsageSnapshot.serializer(), it) }.getOrNull() }
        val location =
            selected?.location
                ?: prefs[FamilyStore.Keys.location]
                    ?.let { runCatching { AppJson.format.decodeFromString(GeoFix.serializer(), it) }.getOrNull() }
        // When the selected device has no apps list, the stored list is used; a missing or
        // undecodable stored list becomes empty.
        val apps =
            selected?.apps
                ?: prefs[FamilyStore.Keys.apps]
                    ?.let { runCatching { AppJson.format.decodeFromString(ListSerializer(AppInfo.serializer()), it) }.getOrNull() }
                .orEmpty()
        // The stored request is read as it is, with no decoding step, and its revision is always
        // read from preferences, never from the selected device.
        val request = selected?.extraTimeRequest ?: prefs[FamilyStore.Keys.request]
        val requestRevision = prefs[FamilyStore.Keys.requestRevision] ?: 0L
        // A missing or undecodable value gives an empty set of suspended packages.
        val suspended =
            prefs[FamilyStore.Keys.suspended]
                ?.let { runCatching { AppJson.format.decodeFromString(SetSerializer(String.serializer()), it) }.getOrNull() }
                .orEmpty()
        // Enforcement counts as enabled unless it was explicitly stored as false.
        val enforcementEnabled = prefs[FamilyStore.Keys.enforcement] ?: true
        val state =
            FamilyState(
                familyId = familyId,
                deviceId = ownId,
                deviceName = ownName,
                devices = devices,
                pendingJoins = joins,
                revealedPin = revealed,
                joinStatus = joinStatus,
                pairingCode = code,
                policy = policy,
                usage = usage,
                location = location,
                apps = apps,
                extraTimeRequest = request,
                requestSentAtRevision = requestRevision,
                suspendedPackages = suspended,
                enforcementEnabled = enforcementEnabled
            )
        // Emitting suspends until the downstream collector has handled the state, so the next
        // preferences snapshot is not mapped in the meantime.
        collector.emit(state)
    }
}
