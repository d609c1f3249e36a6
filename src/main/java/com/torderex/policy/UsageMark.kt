package com.torderex.policy

/**
 * One foreground transition for [UsageAccumulator]. [entering] = the app took
 * the foreground; false = it left it.
 */
data class UsageMark(val packageName: String, val timeMs: Long, val entering: Boolean)
