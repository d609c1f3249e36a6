/*
 * Makes a bare package name the target of a per-app limit and prefills the limit text so the
 * current value can be edited.
 */
package com.torderex.parent.ui

import androidx.compose.runtime.MutableState
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy

internal class SelectLimitTargetPkg(
    private val pkg: String,
    private val policy: FamilyPolicy,
    private val limitTarget: MutableState<AppInfo?>,
    private val limitText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        limitTarget.value = AppInfo(
            pkg,
            pkg,
        )
        // A stored limit of 30 becomes "30"; with no stored entry the field is empty rather than
        // showing "null".
        limitText.value = policy.perAppLimitMinutes[pkg]?.toString().orEmpty()
    }
}
