package com.torderex.core

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Talebi kaydeder ya da bos ise siler ve talep revizyonunu yazar.
 * Secili bir cihaz varsa, kayitli cihaz listesindeki o cihazin `extraTimeRequest`
 * alanini da yeni talebe esitler.
 */
internal fun MutablePreferences.updateRequest(request: String?, sentAtRevision: Long, store: FamilyStore) {
    // Null or blank requests clear the key, but the revision is still written.
    if (request.isNullOrBlank()) {
        remove(FamilyStore.Keys.request)
    } else {
        this[FamilyStore.Keys.request] = request
    }
    this[FamilyStore.Keys.requestRevision] = sentAtRevision
    // With no selected device, only the request and its revision change.
    val selected = this[FamilyStore.Keys.selected] ?: return
    // Cozulemeyen ya da eksik liste bos sayilir
    val existing = this[FamilyStore.Keys.devices]?.let { raw ->
        runCatching { AppJson.format.decodeFromString<List<ChildDevice>>(raw) }.getOrNull()
    }.orEmpty()
    // Returning here leaves an unreadable device list as it is instead of overwriting it.
    if (existing.isEmpty()) return
    val updated = existing.map { device ->
        if (device.id == selected) {
            device.copy(extraTimeRequest = if (request.isNullOrBlank()) null else request)
        } else {
            device
        }
    }
    this[FamilyStore.Keys.devices] = AppJson.format.encodeToString(updated)
}
