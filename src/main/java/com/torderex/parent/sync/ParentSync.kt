package com.torderex.parent.sync

import android.content.Context
import com.torderex.core.AppJson
import com.torderex.core.ChildDevice
import com.torderex.core.FamilyStore
import com.torderex.core.FirebaseFamilyRemote
import com.torderex.parent.notify.RequestNotifier
import com.torderex.policy.CodeGenerator
import com.torderex.policy.PinHash
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * Cihazlar arası senkron:
 *  - yerelde değişen her politika → bulutta da güncellenir,
 *  - buluttan gelen her cihaz kaydı → yerele birleştirilir,
 *  - cihaza yeni bir süre isteği düşünce → bildirim.
 */
class ParentSync(
    context: Context,
    private val store: FamilyStore,
    private val remote: FirebaseFamilyRemote,
) {
    private val notifier = RequestNotifier(context.applicationContext)
    private val announced = HashSet<String>() // "cihaz:istek" anahtarları, her istek için tek bildirim

    suspend fun run(): Unit = coroutineScope {
        // Henüz atanmış parola yoksa aileye rastgele bir parola üretilir ve hash'i
        // tüm politikalara yazılır.
        if (store.assignedPin().isBlank()) {
            val familyPin = CodeGenerator.newPin()
            val pinHash = PinHash.of(familyPin)
            store.setFamilyPin(pinHash, familyPin)
            store.updateAllPolicies { it.copy(releasePinHash = pinHash, revision = it.revision + 1) }
        }

        // Günlük limiti açık (negatif) olan politikalar bir defalığına
        // 2 saate iner; bayrak sayesinde tekrar edilmez.
        if (!store.protectionTightened()) {
            store.updateAllPolicies {
                it.copy(
                    dailyLimitMinutes = if (it.dailyLimitMinutes < 0) 120 else it.dailyLimitMinutes,
                    revision = it.revision + 1,
                )
            }
            store.setProtectionTightened()
        }

        val uid = remote.ensureSignedIn()
        if (uid.isNullOrBlank()) { store.setPairingCode(null); return@coroutineScope }

        val state = store.current()
        val familyId = state.familyId ?: CodeGenerator.newFamilyId().also {
            store.setPairingCode(null); store.setFamilyId(it)
        }
        remote.createFamily(familyId)

        launch { pushPolicies(familyId) }
        launch { pullDevices(familyId) }
        // Buluttaki eşleşme isteklerini yerele aktarır.
        launch { remote.observePairings().collect { joins -> store.setPendingJoins(joins) } }
    }

    /** Yerel politika değişince buluta yaz. */
    private suspend fun pushPolicies(familyId: String) {
        val pushed = HashMap<String, String>() // cihaz → son yazılan JSON
        store.state.collect { state ->
            state.devices.forEach { device ->
                val json = AppJson.format.encodeToString(device.policy)
                if (pushed[device.id] != json) {
                    // Başarısız yazım, yazılmış sayılmaz: en çok üç kez denenir,
                    // yine olmazsa bir sonraki durum değişikliğinde tekrar denenir.
                    var ok = false
                    repeat(3) { if (!ok) { ok = remote.publishDevicePolicy(familyId, device.id, device.policy); if (!ok) delay(3_000) } }
                    if (ok) pushed[device.id] = json
                }
            }
        }
    }

    /**
     * Buluttaki cihaz kayıtları yerelle birleşir; politika revizyonu yüksek
     * olandan (eşitse yerelden), süre isteği yalnız yerelin revizyonu daha
     * yüksekse yerelden, yoksa buluttan alınır.
     */
    private suspend fun pullDevices(familyId: String) {
        store.state.map { it.familyId }.distinctUntilChanged().collectLatest {
            remote.observeDevices(familyId).collect { incoming ->
                val local = store.current().devices.associateBy { it.id }
                val merged = incoming.map { remoteDevice ->
                    val mine = local[remoteDevice.id]
                    if (mine == null) remoteDevice else remoteDevice.copy(
                        policy = if (mine.policy.revision >= remoteDevice.policy.revision) mine.policy else remoteDevice.policy,
                        extraTimeRequest = if (mine.policy.revision > remoteDevice.policy.revision) mine.extraTimeRequest else remoteDevice.extraTimeRequest,
                    )
                }
                store.replaceDevices(merged)
                announce(merged)
            }
        }
    }

    private fun announce(devices: List<ChildDevice>) {
        devices.forEach { device ->
            val request = device.extraTimeRequest
            val mark = "${device.id}:${request.orEmpty()}"
            if (request.isNullOrBlank()) {
                announced.removeAll { it.startsWith("${device.id}:") }
                notifier.cancel(device.id)
            } else if (announced.add(mark)) {
                notifier.notifyRequest(device.id, device.name, request)
            }
        }
    }
}
