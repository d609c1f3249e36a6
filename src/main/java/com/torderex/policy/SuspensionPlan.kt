package com.torderex.policy

/**
 * The packages to suspend and the packages to unsuspend.
 */
data class SuspensionPlan(val suspend: Set<String>, val unsuspend: Set<String>)
