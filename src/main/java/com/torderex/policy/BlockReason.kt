package com.torderex.policy

/** Çocuk cihazının *neden* kapalı olduğu. */
enum class BlockReason {
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    PAUSED,
    BEDTIME,
    DAILY_LIMIT,
}
