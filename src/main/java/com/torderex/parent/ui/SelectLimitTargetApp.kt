/*
 * Makes an already resolved app the target of a per-app limit and prefills the limit text with its
 * stored minutes, looked up by package name; with no stored limit the text is empty.
 */
package com.torderex.parent.ui

import androidx.compose.runtime.MutableState
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy

internal class SelectLimitTargetApp(
    private val app: AppInfo,
    private val policy: FamilyPolicy,
    private val limitTarget: MutableState<AppInfo?>,
    private val limitText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        limitTarget.value = app
        limitText.value = policy.perAppLimitMinutes[app.packageName]?.toString().orEmpty()
    }
}
