package com.torderex.parent

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torderex.core.FamilyState
import com.torderex.core.JoinRequest
import com.torderex.policy.CodeGenerator
import com.torderex.policy.DayClock
import com.torderex.policy.DomainFilter
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.PinHash
import com.torderex.policy.WordFilter
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ParentViewModel(app: Application) : AndroidViewModel(app) {
    private val parentApp = app as ParentApp
    private val store = parentApp.store

    val state: StateFlow<FamilyState> = store.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FamilyState())

    val remoteStatus: StateFlow<String> = parentApp.remote.status

    /** Yeni cihaz için davet kodu üretir; aile kaydı hazır değilse hata bildirir. */
    fun inviteDevice() {
        viewModelScope.launch {
            val familyId = store.current().familyId
            if (familyId.isNullOrBlank()) {
                parentApp.remote.report(
                    IllegalStateException("Aile kaydı henüz hazır değil. Birkaç saniye sonra tekrar deneyin."),
                )
                return@launch
            }
            val code = CodeGenerator.newCode()
            // Yalnızca yazma başarılıysa koda geç
            if (parentApp.remote.createPairing(code, familyId)) {
                store.setPairingCode(code)
            }
        }
    }

    fun cancelInvite() {
        viewModelScope.launch {
            store.current().pairingCode?.let {
                parentApp.remote.deletePairing(it)
                store.setPairingCode(null)
            }
        }
    }

    /**
     * Gelen eşleşme isteğini isimle ONAYLAR, yeni cihaza varsayılan
     * kuralları yazar ve onu seçili cihaz yapar.
     */
    fun approveJoin(request: JoinRequest, name: String) {
        viewModelScope.launch {
            // Yeni cihaz ebeveyn PIN'ini de alsın
            val familyPinHash = store.familyPinHash()
            val policy = FamilyPolicy(
                dailyLimitMinutes = 120,
                lockSettingsWhileBlocked = true,
                releasePinHash = familyPinHash,
            )
            val deviceId = parentApp.remote.approve(
                request = request,
                name = name,
                policy = policy,
            ) ?: return@launch
            store.selectDevice(deviceId)
            // The invite is cleared only if it is the code this request used; a newer invite stays
            // pending.
            if (store.current().pairingCode == request.code) {
                store.setPairingCode(null)
            }
        }
    }

    fun selectDevice(id: String) {
        viewModelScope.launch { store.selectDevice(id) }
    }

    fun renameDevice(id: String?, name: String) {
        if (id.isNullOrBlank()) return
        viewModelScope.launch {
            val clean = name.trim()
            // Önce yerel kayıt, sonra uzak kayıt güncellenir.
            store.renameDevice(id, clean)
            val state = store.current()
            val familyId = state.familyId ?: return@launch
            val uid = state.devices.firstOrNull { it.id == id }?.memberUid.orEmpty()
            parentApp.remote.renameDevice(familyId, id, uid, clean)
        }
    }

    /**
     * Web paneli bağlama önizlemesi: kod geçerliyse bağlanacak oturumun
     * etiketini döner, hiçbir şey yazmaz.
     */
    fun previewWeb(rawCode: String, onDone: (String) -> Unit) {
        val code =
            rawCode.uppercase().filter { it in CodeGenerator.ALPHABET }
        viewModelScope.launch {
            if (!CodeGenerator.PATTERN.matches(code)) {
                // An empty label means the code is invalid or unknown.
                onDone(""); return@launch
            }
            onDone(parentApp.remote.webLinkLabel(code) ?: "")
        }
    }

    /** Web panelini koda göre aileye bağlar; sonucu kullanıcı mesajı olarak döner. */
    fun linkWeb(rawCode: String, onDone: (String) -> Unit) {
        val code =
            rawCode.uppercase().filter { it in CodeGenerator.ALPHABET }
        viewModelScope.launch {
            val familyId = store.current().familyId
            if (familyId.isNullOrBlank() || !CodeGenerator.PATTERN.matches(code)) {
                onDone("Kod geçersiz")
                return@launch
            }
            val ok = parentApp.remote.linkWebPortal(code, familyId)
            onDone(if (ok) "Web paneli bağlandı" else "Kod geçersiz veya süresi doldu")
        }
    }

    fun hidePin() {
        viewModelScope.launch { store.clearRevealedPin() }
    }

    /**
     * Values are clamped to 0..240; this path can never turn the limit off with -1.
     */
    fun setDailyLimit(minutes: Int) = edit { it.copy(dailyLimitMinutes = minutes.coerceIn(0, 240)) }

    fun setLimited(enabled: Boolean) = edit {
        it.copy(
            dailyLimitMinutes = if (enabled) {
                // Turning the limit back on keeps an existing limit and falls back to 120 minutes
                // only when it was off (-1).
                if (it.dailyLimitMinutes >= 0) it.dailyLimitMinutes else 120
            } else {
                -1
            },
        )
    }

    fun setBedtimeEnabled(enabled: Boolean) = edit { it.copy(bedtimeEnabled = enabled) }

    fun setBedtime(startMinute: Int, endMinute: Int) = edit {
        it.copy(
            bedtimeStartMinute = startMinute.coerceIn(0, 24 * 60 - 1),
            bedtimeEndMinute = endMinute.coerceIn(0, 24 * 60 - 1),
        )
    }

    /** Saves the current bedtime again; the edit bumps the revision, so the device receives it. */
    fun saveBedtime() = edit { it }

    /** Cihazı hemen kilitler (süresiz), "Kaldığın yerden devam" çıkış yoludur. */
    fun lock() = edit { it.copy(pausedUntilEpochMs = Long.MAX_VALUE, dailyLockLiftedDayEpoch = 0L) }

    /** Manuel/zaman kilidini kaldırır ve günü baştan başlatır. */
    fun resume() = edit {
        // The day restarts at local midnight in the system time zone, so usage is counted from the
        // start of today.
        it.copy(pausedUntilEpochMs = 0, dailyLockLiftedDayEpoch = DayClock.startOfDay(System.currentTimeMillis(), ZoneId.systemDefault()))
    }

    fun dismissRequest() = answerRequest(null, null)

    /** Önce cihazı seçer, sonra bekleyen isteğe ek süre verir. */
    fun grantDevice(id: String, minutes: Int) = answerRequest(id, minutes)

    /** Önce cihazı seçer, sonra isteği reddeder. */
    fun dismissDevice(id: String) = answerRequest(id, null)

    /**
     * Applies to the currently selected device.
     */
    fun grant(minutes: Int) = answerRequest(null, minutes)

    /**
     * Bekleyen isteğe ek süre verir (minutes null ise yalnızca reddeder),
     * isteği kapatır ve uzak kaydı en fazla üç denemeyle temizler.
     * deviceId verilirse önce o cihaz seçilir.
     */
    private fun answerRequest(deviceId: String?, minutes: Int?) {
        viewModelScope.launch {
            if (!deviceId.isNullOrBlank()) store.selectDevice(deviceId)
            val now = System.currentTimeMillis()
            store.updatePolicy { p ->
                val extra = if (minutes == null) {
                    // A refusal keeps any extra time already granted but still bumps the revision.
                    p.extraUntilEpochMs
                } else {
                    // Extra time stacks on whatever is still unused. With 10 minutes left and
                    // minutes = 15, the new end is now + 25 min. Multiplying by a Long keeps large
                    // minute counts from overflowing Int.
                    maxOf(now, p.extraUntilEpochMs) + minutes * 60_000L
                }
                p.copy(extraUntilEpochMs = extra, revision = p.revision + 1)
            }
            store.updateRequest(null, 0L)
            val state = store.current()
            val familyId = state.familyId ?: return@launch
            // Without a device id or a selected device there is no remote request to clear, so the
            // retries are skipped.
            val targetDevice = deviceId ?: state.deviceId ?: return@launch
            // Uzak isteği temizle: en fazla üç deneme, aralarında 3 sn bekle
            repeat(3) {
                if (parentApp.remote.publishRequest(familyId, targetDevice, null)) {
                    return@launch
                }
                delay(3_000)
            }
        }
    }

    fun setLockAllowed(packageName: String, allowed: Boolean) = edit {
        val set = it.lockAllowedPackages.toMutableSet()
        if (allowed) set.add(packageName) else set.remove(packageName)
        it.copy(lockAllowedPackages = set)
    }

    fun setBlocked(packageName: String, blocked: Boolean) = edit {
        val set = it.blockedPackages.toMutableSet()
        if (blocked) set.add(packageName) else set.remove(packageName)
        it.copy(blockedPackages = set)
    }

    /** Uygulama başına günlük limit: minutes=null/negatif → limit kaldır. */
    fun setAppLimit(packageName: String, minutes: Int?) = edit {
        val map = it.perAppLimitMinutes.toMutableMap()
        // Zero is stored as a real limit; only null or a negative value removes the entry.
        if (minutes == null || minutes < 0) map.remove(packageName) else map[packageName] = minutes
        it.copy(perAppLimitMinutes = map)
    }

    fun addDomain(raw: String) {
        // Input that does not normalize to a host is ignored silently.
        val host = DomainFilter.normalize(raw) ?: return
        edit { it.copy(blockedDomains = it.blockedDomains + host) }
    }

    /**
     * Expects the host in the same normalized form addDomain stored.
     */
    fun removeDomain(host: String) = edit { it.copy(blockedDomains = it.blockedDomains - host) }

    fun setWebFilter(enabled: Boolean) = edit { it.copy(webFilterEnabled = enabled) }

    fun setWordFilter(enabled: Boolean) = edit { it.copy(wordFilterEnabled = enabled) }

    /** Bir veya birden çok sözcük ekler ve sözcük filtresini açar. */
    fun addWords(raw: String) {
        val words = WordFilter.parse(raw)
        if (words.isEmpty()) return
        edit { it.copy(wordFilterEnabled = true, blockedWords = it.blockedWords + words) }
    }

    fun removeWord(word: String) = edit { it.copy(blockedWords = it.blockedWords - word) }

    fun setLocation(enabled: Boolean) = edit { it.copy(locationEnabled = enabled) }

    fun setLockSettings(enabled: Boolean) = edit { it.copy(lockSettingsWhileBlocked = enabled) }

    /**
     * Ebeveyn PIN'ini belirler (veya değiştirir): aile kaydına ve
     * BAĞLI TÜM CİHAZLARIN kurallarına yazılır.
     * true = alındı; en az 6 hane olmalı.
     */
    fun setPin(pin: String): Boolean {
        // Only digits are accepted, at least six of them. The result is returned before the store
        // writes finish.
        if (pin.length < 6 || pin.any { !it.isDigit() }) return false
        val hash = PinHash.of(pin)
        viewModelScope.launch {
            store.setFamilyPin(hash, null)
            // Each device's revision goes up, so every device picks up the new hash.
            store.updateAllPolicies { it.copy(releasePinHash = hash, revision = it.revision + 1) }
        }
        return true
    }

    private fun edit(block: (FamilyPolicy) -> FamilyPolicy) {
        viewModelScope.launch {
            // Every edit bumps the revision from the policy as it was before the block ran, so any
            // revision the block sets is overwritten.
            store.updatePolicy { p -> block(p).let { it.copy(revision = p.revision + 1) } }
        }
    }
}
