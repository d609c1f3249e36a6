/*
 * Draws the parent's screen in Compose from the FamilyState and the remote status string that
 * ParentViewModel exposes. ParentRoot keeps the chosen tab route and hands Dashboard, Rules or
 * Devices to the scaffold body. Each of them builds a LazyColumn through Screen. Rules also keeps
 * a section index that picks one of five LazyListScope builders. Text fields, sliders and editors
 * keep their input in local remembered state until a button or the end of a drag passes it to a
 * ParentViewModel method, and the next state update redraws the screen.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torderex.core.FamilyState
import com.torderex.parent.ParentViewModel
import com.torderex.policy.AppInfo
import com.torderex.policy.DayClock
import com.torderex.policy.EnforcementDecider
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The route strings must match the branches of the when in ParentRoot, where "dashboard" is the
 * else branch, so an unknown route shows the dashboard.
 */
private val tabs = listOf(Tab("dashboard", "Panel"), Tab("rules", "Kurallar"), Tab("devices", "Cihazlar"))

/**
 * A group's switch in webRules is on only when every one of its hosts is already in
 * blockedDomains.
 */
private val webGroups = listOf(
    WebGroup("Sosyal medya", listOf("instagram.com", "tiktok.com", "facebook.com", "snapchat.com")),
    WebGroup("Oyun", listOf("roblox.com", "epicgames.com")),
    WebGroup("Video", listOf("youtube.com", "twitch.tv")),
)

/** The parent's root: a bottom bar of tabs over the dashboard, the rules and the devices. */
@Composable
fun ParentRoot(viewModel: ParentViewModel) {
    // Rules and Devices get the values read here, while Dashboard gets these State holders and
    // reads them itself.
    val state = viewModel.state.collectAsState()
    val remote = viewModel.remoteStatus.collectAsState()
    // rememberSaveable keeps the chosen tab when the activity is recreated; the first start shows
    // tabs[0], the dashboard.
    var route by rememberSaveable { mutableStateOf(tabs[0].route) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = { route = tab.route },
                        icon = {},
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Any route other than "rules" or "devices" falls to the dashboard.
            when (route) {
                "rules" -> Rules(viewModel, state.value)
                "devices" -> Devices(viewModel, state.value, remote.value) { id ->
                    viewModel.selectDevice(id)
                    // The device is selected before the tab switches, so the dashboard opens on
                    // that device.
                    route = "dashboard"
                }
                else -> Dashboard(viewModel, state, remote)
            }
        }
    }
}

/**
 * The shared scrolling list of every tab: 16 dp padding and 8 dp between items, and callers add
 * rows through the LazyListScope builder.
 */
@Composable
private fun Screen(content: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A label with a switch; the whole row toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row handles the click and the Switch gets no handler, so a tap anywhere in the row calls
    // onChange once with the flipped value.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = ink)
        Switch(checked, null)
    }
}

/** A full-width text field over [text] with a [label]. */
@Composable
private fun TextInput(text: MutableState<String>, label: String, singleLine: Boolean = true) {
    // Every keystroke goes into the caller's MutableState, and nothing reaches the view model
    // until the caller's button reads it.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
    )
}

/** A text with a remove (or hide) button. */
@Composable
private fun RemovableRow(text: String, action: String = "Kaldır", onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = ink)
        TextButton(onRemove) { Text(action) }
    }
}

@Composable
private fun Dashboard(viewModel: ParentViewModel, state: State<FamilyState>, remote: State<String>) {
    val current = state.value
    // With no usage snapshot yet, usage counts as 0 ms.
    val used = current.usage?.totalForegroundMs ?: 0L
    // The headline is worked out from the wall clock when this composes, so it changes only when
    // the screen recomposes, not on a timer.
    val headline = EnforcementDecider.headline(current.policy, System.currentTimeMillis(), ZoneId.systemDefault(), used)
    Screen {
        item { DashboardItemContent(state, remote, headline)(this) }
        item { Text("Bugünkü kullanım: ${DayClock.formatDurationMs(used)}", color = ink) }
        // The request block appears only for a non-blank request.
        current.extraTimeRequest?.takeIf { it.isNotBlank() }?.let { request ->
            item {
                Text("Ek süre isteği: $request", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ viewModel.grant(15) }) { Text("15 dk ver") }
                    Button({ viewModel.grant(30) }) { Text("30 dk ver") }
                    OutlinedButton(DashboardDismissRequest(viewModel)) { Text("Reddet") }
                }
            }
        }
        // Lists the other devices that have a pending request and leaves out current.deviceId; for
        // these devices the only grant offered is 15 minutes.
        items(current.devices.filter { it.id != current.deviceId && !it.extraTimeRequest.isNullOrBlank() }) { device ->
            Text("${device.name}: ${device.extraTimeRequest}", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ viewModel.grantDevice(device.id, 15) }) { Text("15 dk ver") }
                OutlinedButton({ viewModel.dismissDevice(device.id) }) { Text("Reddet") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(viewModel::lock) { Text("Şimdi kilitle") }
                OutlinedButton(viewModel::resume) { Text("Kaldığın yerden devam") }
            }
        }
        // The map is added only once a location fix exists.
        current.location?.let { fix -> item { StreetMap(fix) } }
    }
}

@Composable
private fun StreetMap(fix: GeoFix) {
    // Keyed on latitude and longitude, so a new fix restarts the loading, and the list stays empty
    // until tiles arrive; loading runs on Dispatchers.IO because network reads block the thread.
    val tiles by produceState(emptyList<ImageBitmap>(), fix.latitude, fix.longitude) {
        value = withContext(Dispatchers.IO) { loadStreetMapTiles(fix.latitude, fix.longitude) }
    }
    Text("Son konum: %.5f, %.5f".format(fix.latitude, fix.longitude), fontWeight = FontWeight.SemiBold)
    Column {
        // Nine tiles give a 3 x 3 grid of 96 dp images; an empty list draws only the coordinate
        // text.
        tiles.chunked(3).forEach { row ->
            Row { row.forEach { Image(it, contentDescription = "Harita", modifier = Modifier.size(96.dp)) } }
        }
    }
}

@Composable
private fun Rules(viewModel: ParentViewModel, state: FamilyState) {
    // Plain remember, so the section goes back to 0 when the Rules tab leaves the composition
    // after a tab change.
    val section = remember { mutableIntStateOf(0) }
    val policy = state.policy
    Screen {
        item { RulesSectionItem(section)(this) }
        // Sections 0 to 3 have their own builders, and any other value shows the word rules.
        when (section.intValue) {
            0 -> timeRules(viewModel, policy)
            1 -> appRules(viewModel, state)
            2 -> webRules(viewModel, policy)
            3 -> securityRules(viewModel, state)
            else -> wordRules(viewModel, policy)
        }
    }
}

private fun LazyListScope.timeRules(viewModel: ParentViewModel, policy: FamilyPolicy) {
    // A negative dailyLimitMinutes means no limit, so the switch is off, and the slider below is
    // hidden.
    item { SwitchRow("Günlük süre sınırı", policy.dailyLimitMinutes >= 0, viewModel::setLimited) }
    if (policy.dailyLimitMinutes >= 0) {
        item {
            // Keyed on the stored limit, so a new policy value resets the slider, while dragging
            // changes only this local float.
            val minutes = remember(policy.dailyLimitMinutes) { mutableFloatStateOf(policy.dailyLimitMinutes.toFloat()) }
            Text("Günlük sınır: ${minutes.floatValue.toInt()} dk", color = muted)
            // steps = 15 over 0..240 gives 16 intervals, so the slider stops every 15 minutes (0,
            // 15, …, 240), and setDailyLimit runs once when the drag ends.
            Slider(
                value = minutes.floatValue,
                onValueChange = { minutes.floatValue = it },
                valueRange = 0f..240f,
                steps = 15,
                onValueChangeFinished = { viewModel.setDailyLimit(minutes.floatValue.toInt()) },
            )
        }
    }
    item { BedtimeRulesContent(policy, viewModel) }
}

private fun LazyListScope.appRules(viewModel: ParentViewModel, state: FamilyState) {
    val policy = state.policy
    item {
        // The limit target and its text are shared by every package row and the LimitEditor below,
        // so only one editor is open at a time.
        val query = remember { mutableStateOf("") }
        val packageName = remember { mutableStateOf("") }
        val limitTarget = remember { mutableStateOf<AppInfo?>(null) }
        val limitText = remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RulesSearchField(query)(this@item)
            RulesPackageRow(viewModel, packageName)(this@item)
            // The query is trimmed, and a blank query matches every name, because contains("") is
            // true.
            val matches = { name: String -> name.contains(query.value.trim(), ignoreCase = true) }
            // An app is kept when either its label or its package name matches.
            val apps = state.apps.filter { matches(it.label) || matches(it.packageName) }
            apps.forEach { app ->
                PackageRules(app.label, app.packageName, policy, viewModel, SelectLimitTargetApp(app, policy, limitTarget, limitText))
            }
            // Packages with a rule that the device did not list (typed in by name).
            val listed = state.apps.map { it.packageName }.toSet()
            (policy.blockedPackages + policy.lockAllowedPackages + policy.perAppLimitMinutes.keys)
                .filter { it !in listed && matches(it) }
                .sorted()
                .forEach { pkg ->
                    PackageRules(pkg, pkg, policy, viewModel, SelectLimitTargetPkg(pkg, policy, limitTarget, limitText))
                }
            // The editor appears under the list for the one app whose limit button was pressed
            // last.
            limitTarget.value?.let { target -> LimitEditor(viewModel, target, limitTarget, limitText) }
        }
    }
}

@Composable
private fun PackageRules(label: String, pkg: String, policy: FamilyPolicy, viewModel: ParentViewModel, onLimit: () -> Unit) {
    Column {
        Text(label, fontWeight = FontWeight.Medium, color = ink)
        if (label != pkg) Text(pkg, color = muted, style = MaterialTheme.typography.bodySmall)
        SwitchRow("Engelli", pkg in policy.blockedPackages) { viewModel.setBlocked(pkg, it) }
        SwitchRow("Kilitte izinli", pkg in policy.lockAllowedPackages) { viewModel.setLockAllowed(pkg, it) }
        TextButton(onLimit) {
            // The button shows the current limit when there is one, and otherwise offers to set
            // one.
            Text(policy.perAppLimitMinutes[pkg]?.let { "Günlük sınır: $it dk" } ?: "Günlük sınır koy")
        }
    }
}

@Composable
private fun LimitEditor(
    viewModel: ParentViewModel,
    target: AppInfo,
    limitTarget: MutableState<AppInfo?>,
    limitText: MutableState<String>,
) {
    Text("${target.label}: günlük dakika", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(
        value = limitText.value,
        onValueChange = { limitText.value = it.filter(Char::isDigit) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Dakika (boş: sınır yok)") },
        singleLine = true,
    )
    Button({
        viewModel.setAppLimit(target.packageName, limitText.value.toIntOrNull())
        // Saving closes the editor by clearing the target.
        limitTarget.value = null
    }) { Text("Sınırı kaydet") }
}

private fun LazyListScope.webRules(viewModel: ParentViewModel, policy: FamilyPolicy) {
    item { SwitchRow("Web filtresi", policy.webFilterEnabled, WebFilterToggle(viewModel)) }
    // Some but not all hosts of a group being blocked still shows the group's switch as off.
    items(webGroups) { group -> RulesScreenRow(group.hosts.all { it in policy.blockedDomains }, viewModel, group) }
    item { RulesScreenDomainInput(viewModel, remember { mutableStateOf("") }) }
    // Sorted so the blocked hosts keep a fixed order whatever the order of the stored set.
    items(policy.blockedDomains.sorted()) { host -> RemovableRow(host, onRemove = RemoveDomainAction(viewModel, host)) }
}

private fun LazyListScope.securityRules(viewModel: ParentViewModel, state: FamilyState) {
    item {
        val pin = remember { mutableStateOf("") }
        val pinError = remember { mutableStateOf<String?>(null) }
        Text("Ebeveyn PIN'i", fontWeight = FontWeight.SemiBold)
        TextInput(pin, "Yeni PIN (en az 6 rakam)")
        Button({
            // setPin answers false for a rejected PIN; the field is cleared only on success, and
            // the error shows otherwise.
            pinError.value = if (viewModel.setPin(pin.value)) null else "PIN en az 6 rakam olmalı"
            if (pinError.value == null) pin.value = ""
        }) { Text("PIN'i kaydet") }
        pinError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // The family PIN is shown only while revealedPin is set, with a button that hides it again.
    state.revealedPin?.let { pin -> item { RemovableRow("Aile PIN'i: $pin", "Gizle", viewModel::hidePin) } }
    item { SwitchRow("Engelde ayarları kilitle", state.policy.lockSettingsWhileBlocked, viewModel::setLockSettings) }
    item { SwitchRow("Konum paylaşımı", state.policy.locationEnabled, viewModel::setLocation) }
    item {
        val code = remember { mutableStateOf("") }
        val answer = remember { mutableStateOf("") }
        Text("Web paneli", fontWeight = FontWeight.SemiBold)
        TextInput(code, "Web paneli kodu")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                // A blank preview answer means the code is not usable and is shown as invalid.
                viewModel.previewWeb(code.value) { answer.value = if (it.isBlank()) "Kod geçersiz" else "Bağlanacak: $it" }
            }) { Text("Önizle") }
            // Whatever message linkWeb sends back is shown as it is.
            Button({ viewModel.linkWeb(code.value) { answer.value = it } }) { Text("Bağla") }
        }
        if (answer.value.isNotBlank()) Text(answer.value, color = ink)
    }
}

private fun LazyListScope.wordRules(viewModel: ParentViewModel, policy: FamilyPolicy) {
    item { SwitchRow("Kelime filtresi", policy.wordFilterEnabled, viewModel::setWordFilter) }
    item {
        val words = remember { mutableStateOf("") }
        TextInput(words, "Kelimeler (virgülle ayırın)", singleLine = false)
        Button({
            // The raw text goes to addWords as typed, and the field is cleared right after the
            // call.
            viewModel.addWords(words.value)
            words.value = ""
        }) { Text("Kelime ekle") }
    }
    items(policy.blockedWords.sorted()) { word -> RemovableRow(word) { viewModel.removeWord(word) } }
}

@Composable
private fun Devices(viewModel: ParentViewModel, state: FamilyState, remote: String, onOpen: (String) -> Unit) {
    Screen {
        item {
            Text("Cihazlar", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(remote, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        items(state.devices) { device ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The selected device is marked by comparing its id with state.deviceId.
                Text(device.name + if (device.id == state.deviceId) " (seçili)" else "", Modifier.weight(1f), color = ink)
                TextButton(OpenDeviceAction(onOpen, device)) { Text("Aç") }
            }
        }
        state.deviceId?.let { id ->
            item {
                // Keyed on the device id and its stored name, so the field refills when the
                // selection or the saved name changes.
                val name = remember(id, state.deviceName) { mutableStateOf(state.deviceName.orEmpty()) }
                TextInput(name, "Seçili cihazın adı")
                Button({ viewModel.renameDevice(id, name.value) }) { Text("Yeniden adlandır") }
            }
        }
        item {
            val code = state.pairingCode
            // With no pairing code an invite button shows; once a code exists it is shown with a
            // cancel button.
            if (code == null) {
                Button(viewModel::inviteDevice) { Text("Cihaz davet et") }
            } else {
                Text("Davet kodu: $code", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(viewModel::cancelInvite) { Text("Daveti iptal et") }
            }
        }
        // Keyed on the request's code, so each pending join keeps its own name field across
        // recomposition.
        items(state.pendingJoins) { request ->
            JoinRequestContent(request, viewModel, remember(request.code) { mutableStateOf("") })
        }
    }
}
