package com.torderex.policy

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Zaman kuralları: uyku saati gece yarısını geçebilir. Tamamı saf fonksiyon.
 */
object DayClock {

    /** O anın yerel gün başlangıcı (epoch ms). */
    fun startOfDay(epochMs: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(epochMs)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    /** Gün içindeki dakika (0..1439). */
    fun minuteOfDay(epochMs: Long, zone: ZoneId): Int {
        // Uses local wall-clock time, so the result follows DST shifts in the given zone.
        val t: LocalTime = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalTime()
        return t.hour * 60 + t.minute
    }

    /**
     * Uyku saati mi? Aralık gün içinde ([start] < [end], örn. 09:00–17:00) ya da
     * geceyi aşarak (örn. 21:30–07:00). `start == end` devre dışıdır.
     */
    fun isBedtime(minute: Int, start: Int, end: Int): Boolean {
        if (start == end) return false
        // Wraps any minute into 0..1439, so -1 becomes 1439 and 1440 becomes 0.
        val m = ((minute % 1440) + 1440) % 1440
        val s = start.coerceIn(0, 1439)
        val e = end.coerceIn(0, 1439)
        // An overnight range wraps past midnight, and the end minute is excluded: for 21:30–07:00
        // (s=1290, e=420), 23:59 counts but 07:00 does not.
        return if (s < e) m in s until e else (m >= s || m < e)
    }

    /** "HH:MM" biçimi. */
    fun formatMinute(minute: Int): String {
        val m = minute.coerceIn(0, 1439)
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /** Milisaniyeyi insan okunur süreye çevirir ("3 sa 35 dk" / "12 dk"). */
    fun formatDurationMs(ms: Long): String {
        // Seconds are truncated and negative input shows as 0: 119,999 ms gives "1 dk", and
        // 12,900,000 ms gives "3 sa 35 dk".
        val totalMin = (ms / 60_000L).coerceAtLeast(0)
        val hours = totalMin / 60
        val minutes = totalMin % 60
        return if (hours > 0) "$hours sa $minutes dk" else "$minutes dk"
    }
}
