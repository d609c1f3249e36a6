package com.torderex.policy

object UsageAccumulator {
    /**
     * Folds [marks] into per-package foreground totals over [startMs]..[nowMs].
     * A mark that opens a span while one is already open keeps the earlier open.
     * Each total is clamped to the length of the queried range.
     */
    fun totals(
        marks: List<UsageMark>,
        startMs: Long,
        nowMs: Long,
        ignored: Set<String>,
    ): Map<String, Long> {
        val daySpan = (nowMs - startMs).coerceAtLeast(0L)
        val openSince = HashMap<String, Long>()       // package -> start of open span
        val totals = HashMap<String, Long>()          // package -> accumulated ms
        marks.asSequence()
            .filter { it.packageName !in ignored }
            .sortedBy { it.timeMs }
            .forEach { mark ->
                val at = mark.timeMs.coerceIn(startMs, nowMs)
                if (mark.entering) {
                    if (mark.packageName !in openSince) openSince[mark.packageName] = at
                } else {
                    openSince.remove(mark.packageName)?.let { start ->
                        totals[mark.packageName] =
                            (totals[mark.packageName] ?: 0L) + (at - start).coerceIn(0L, daySpan)
                        if (totals[mark.packageName]!! > daySpan) {
                            totals[mark.packageName] = daySpan
                        }
                    }
                }
            }
        // A span still open at the query end counts up to "now".
        openSince.forEach { (pkg, start) ->
            totals[pkg] = (totals[pkg] ?: 0L) + (nowMs - start).coerceIn(0L, daySpan)
            // The range length is the upper bound for any one app.
            if (totals[pkg]!! > daySpan) totals[pkg] = daySpan
        }
        return totals
    }
}
