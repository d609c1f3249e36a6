package com.torderex.policy

import java.time.ZoneId

/**
 * The single source of truth for every enforcement decision. Pure functions, deterministic.
 *
 * Decision precedence: extra time > manual pause > bedtime > daily limit.
 */
object EnforcementDecider {

    /**
     * The reason internet is currently blocked, or null if access should be allowed.
     *
     * @param usedMs milliseconds of screen time already accumulated today.
     */
    fun decide(policy: FamilyPolicy, nowEpochMs: Long, zone: ZoneId, usedMs: Long): BlockReason? {
        if (policy.extraUntilEpochMs > nowEpochMs) return null // extra time overrides everything
        if (policy.pausedUntilEpochMs > nowEpochMs) return BlockReason.PAUSED
        if (policy.bedtimeEnabled &&
            DayClock.isBedtime(
                DayClock.minuteOfDay(nowEpochMs, zone),
                policy.bedtimeStartMinute,
                policy.bedtimeEndMinute,
            )
        ) {
            return BlockReason.BEDTIME
        }
        if (!dailyLifted(policy, nowEpochMs, zone) && policy.dailyLimitMinutes >= 0 &&
            usedMs >= limitMs(policy, nowEpochMs, zone)
        ) {
            return BlockReason.DAILY_LIMIT
        }
        return null
    }

    /** Remaining minutes of the daily limit, or null when no limit is set. Never negative. */
    fun remainingMinutes(policy: FamilyPolicy, nowEpochMs: Long, zone: ZoneId, usedMs: Long): Int? {
        if (policy.dailyLimitMinutes < 0) return null
        val remainingMs = limitMs(policy, nowEpochMs, zone) - usedMs
        return (remainingMs / 60_000L).toInt().coerceAtLeast(0)
    }

    /** Short, kid-facing headline for the shield screen — in Turkish. */
    fun headline(policy: FamilyPolicy, nowEpochMs: Long, zone: ZoneId, usedMs: Long): String =
        if (policy.extraUntilEpochMs > nowEpochMs) {
            val min = ((policy.extraUntilEpochMs - nowEpochMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
            "$min"
        } else when (decide(policy, nowEpochMs, zone, usedMs)) {
            BlockReason.PAUSED -> "Telefon kilitli"
            BlockReason.BEDTIME -> ""
            BlockReason.DAILY_LIMIT -> "Günlük süre doldu"
            null -> if (dailyLifted(policy, nowEpochMs, zone)) ""
                else remainingMinutes(policy, nowEpochMs, zone, usedMs)?.let { "$it dk kaldı" } ?: ""
        }

    /** Whether the daily limit has been lifted for [nowEpochMs]'s local day. */
    private fun dailyLifted(policy: FamilyPolicy, nowEpochMs: Long, zone: ZoneId): Boolean =
        policy.dailyLockLiftedDayEpoch != 0L &&
            policy.dailyLockLiftedDayEpoch == DayClock.startOfDay(nowEpochMs, zone)

    /** Effective daily cap for the current day: base limit plus an active bonus day. */
    private fun limitMs(policy: FamilyPolicy, nowEpochMs: Long, zone: ZoneId): Long {
        val today = DayClock.startOfDay(nowEpochMs, zone)
        val bonus = if (policy.bonusDayEpoch == today) policy.bonusMinutes else 0
        val minutes = (policy.dailyLimitMinutes + bonus).coerceAtLeast(0)
        return minutes * 60_000L
    }
}
