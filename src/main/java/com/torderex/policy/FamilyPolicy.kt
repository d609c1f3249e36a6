package com.torderex.policy

import kotlinx.serialization.Serializable

/**
 * Aile politikası: süre sınırları, gece modu, filtreler ve kilit ayarları.
 */
@Serializable
data class FamilyPolicy(
    /** Günlük ekran süresi tavanı (dakika). */
    val dailyLimitMinutes: Int = 120,
    /** Gece modu açık mı. */
    val bedtimeEnabled: Boolean = true,
    /** Gece modu başlangıcı (gece yarısından itibaren dakika): 21:00 = 1260. */
    val bedtimeStartMinute: Int = 21 * 60,
    /** Gece modu bitişi: 07:00 = 420. start > end ise gece yarısını sarar. */
    val bedtimeEndMinute: Int = 7 * 60,
    /** Tamamen engellenen paketler. */
    val blockedPackages: Set<String> = emptySet(),
    /** Kilit sırasında izin verilen paketler. */
    val lockAllowedPackages: Set<String> = emptySet(),
    /** Uygulama başına günlük süre tavanı (dakika): paket → dakika. */
    val perAppLimitMinutes: Map<String, Int> = emptyMap(),
    /** Web filtresi açık mı. */
    val webFilterEnabled: Boolean = false,
    val blockedDomains: Set<String> = emptySet(),
    /** Kelime filtresi açık mı (varsayılan açık); varsayılan liste için bkz. [WordFilter]. */
    val wordFilterEnabled: Boolean = true,
    val blockedWords: Set<String> = WordFilter.DEFAULTS,
    /** Çocuk konumu paylaşsın mı (varsayılan açık). */
    val locationEnabled: Boolean = true,
    /** Anlık duraklatma bitişi (epoch ms); 0 = yok. */
    val pausedUntilEpochMs: Long = 0,
    /** Ek süre penceresinin bitişi (epoch ms); 0 = yok. */
    val extraUntilEpochMs: Long = 0,
    /** Süre kredisi (dakika). */
    val bonusMinutes: Int = 0,
    /** Kredinin ait olduğu gün (epoch-day). */
    val bonusDayEpoch: Long = 0,
    /** Günlük sınırın yalnız o takvim günü için kaldırıldığı gün (epoch-day). */
    val dailyLockLiftedDayEpoch: Long = 0,
    /** Engel sırasında Ayarlar da kilitlensin mi (varsayılan kapalı). */
    val lockSettingsWhileBlocked: Boolean = false,
    /** Kilidi kaldırma PIN'inin hash'i; boş = PIN kurulmamış. */
    val releasePinHash: String = "",
    /** Politikanın sürümü. */
    val revision: Long = 0,
)
