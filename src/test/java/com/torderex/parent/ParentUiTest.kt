/*
 * Drives MainActivity through Compose semantics by clicking visible labels. It checks both
 * ParentViewModel state and the Firestore documents that each action writes. until polls with
 * rule.waitForIdle between tries, so Compose recomposes while sync threads work. device() writes a
 * child device document, waits for the sync to list it and by default selects it. onRow picks,
 * among several matching nodes, the one on the same row as a given label. Every test starts with
 * familyId() or device(), so a family exists before any screen action.
 */
package com.torderex.parent

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.torderex.core.AppJson
import com.torderex.core.ClaimPairingTransaction
import com.torderex.policy.AppInfo
import com.torderex.policy.DayClock
import com.torderex.policy.EnforcementDecider
import com.torderex.policy.GeoFix
import com.torderex.policy.PinHash
import com.torderex.policy.UsageSnapshot
import com.torderex.stubs.TileServer
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each job from MainActivity, with ParentApp started from the manifest on the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class ParentUiTest {
    /**
     * Launches MainActivity and gives access to both the activity and its semantics tree.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val db = FirebaseFirestore.getInstance()
    /**
     * vm and app are getters, so each read goes through the activity the rule holds;
     * ViewModelProvider returns that activity's existing ParentViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ParentViewModel::class.java]
    private val app get() = rule.activity.application as ParentApp

    private fun policy() = vm.state.value.policy
    /**
     * The idle step is rule.waitForIdle rather than the default looper idle, so pending
     * recompositions finish before each check.
     */
    private fun until(condition: () -> Boolean) = eventually({ rule.waitForIdle() }, condition)
    /**
     * Matches whole text, case-sensitive. Unlike onNodeWithText it neither fails on zero matches
     * nor on several.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** The node that [matcher] finds on the row of the text [beside]. */
    private fun onRow(beside: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // A node is on the row when their vertical ranges overlap: its top is above the row's
        // bottom and its bottom below the row's top. For example, a label at 100..140 and a button
        // at 110..150 overlap. The first such node in semantics order wins. If none overlaps,
        // indexOfFirst gives -1 and the lookup fails.
        val row = rule.onNodeWithText(beside).fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(matcher)
        return nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }]
    }

    private fun button(text: String, beside: String) = onRow(beside, hasText(text))
    private fun familyId(): String {
        // Waits for both the remote status and the view model, since the view model's familyId can
        // arrive after the status.
        until { app.remote.status.value == "Bağlı" && vm.state.value.familyId != null }
        return vm.state.value.familyId!!
    }

    /** A child device document as the child app writes it; the sync brings it in. */
    private fun device(id: String, name: String, vararg fields: Pair<String, Any?>, select: Boolean = true): DocumentReference {
        // Calling familyId() here also waits for the first sync before the document is written.
        val ref = db.collection("families").document(familyId()).collection("devices").document(id)
        ref.set(mapOf("name" to name, *fields))
        until { vm.state.value.devices.any { it.id == id } }
        // Without select, the wait below is true at once.
        if (select) vm.selectDevice(id)
        until { !select || vm.state.value.deviceId == id }
        return ref
    }

    @Test
    fun inviteAndCancel() {
        familyId()
        click("Cihazlar")
        click("Cihaz davet et")
        // The code appears only after the remote call finishes. Both the invite text and a pairing
        // document carry it, and cancelling deletes the document.
        until { vm.state.value.pairingCode != null }
        val code = vm.state.value.pairingCode!!
        assertTrue(shows("Davet kodu: $code"))
        assertTrue(db.collection("pairings").document(code).get().result.exists())
        click("Daveti iptal et")
        until { vm.state.value.pairingCode == null && shows("Cihaz davet et") }
        assertFalse(db.collection("pairings").document(code).get().result.exists())
    }

    @Test
    fun approveJoinRequest() {
        familyId()
        click("Cihazlar")
        click("Cihaz davet et")
        until { vm.state.value.pairingCode != null }
        val pairing = db.collection("pairings").document(vm.state.value.pairingCode!!)
        // Claims the code as the child would, which brings up the join prompt with the requested
        // name. Replacing the name field makes the approved device "Ela".
        db.runTransaction(ClaimPairingTransaction(pairing, "kid-uid", "Tablet")).result
        until { shows("Tablet bağlanmak istiyor") }
        rule.onNodeWithText("Cihaz adı").performTextReplacement("Ela")
        click("Onayla")
        until { vm.state.value.deviceName == "Ela" && vm.state.value.pairingCode == null && shows("Ela (seçili)") }
        val doc = db.collection("families").document(familyId()).collection("devices").document(vm.state.value.deviceId!!)
        // The approved device's pinHash is the family PIN hash held in the store.
        assertEquals(runBlocking { app.store.familyPinHash() }, doc.get().result.getString("pinHash"))
        assertFalse(pairing.get().result.exists())
    }

    @Test
    fun openAndRenameDevice() {
        val arda = device("d1", "Arda", "memberUid" to "arda-uid")
        device("d2", "Bade")
        click("Cihazlar")
        // Both devices show an "Aç" button, so it is located by the row of "Arda".
        button("Aç", "Arda").performClick()
        until { vm.state.value.deviceId == "d1" && shows("Şimdi kilitle") }
        click("Cihazlar")
        // The entered name has spaces around it. The state, the device document and the membership
        // all end up with the trimmed "Arda Y.".
        rule.onNodeWithText("Seçili cihazın adı").performTextReplacement("  Arda Y. ")
        click("Yeniden adlandır")
        until { vm.state.value.deviceName == "Arda Y." && arda.get().result.getString("name") == "Arda Y." && shows("Arda Y. (seçili)") }
        assertEquals("Arda Y.", db.collection("memberships").document("arda-uid").get().result.getString("name"))
    }

    @Test
    fun dashboardGrantsAndDismissesRequests() {
        // 75 minutes of use displays as "1 sa 15 dk". The headline is computed with the same
        // decider and policy, so the test matches whatever that policy yields.
        val usage = AppJson.format.encodeToString(UsageSnapshot.serializer(), UsageSnapshot(totalForegroundMs = 75 * 60_000L))
        val cem = device("g1", "Cem", "usageJson" to usage, "extraTimeRequest" to "Ödev için 15 dk")
        val headline = EnforcementDecider.headline(policy(), System.currentTimeMillis(), ZoneId.systemDefault(), 75 * 60_000L)
        until { shows("Ek süre isteği: Ödev için 15 dk") && shows("Bugünkü kullanım: 1 sa 15 dk") && shows(headline) }
        // Granting sets extraUntilEpochMs more than 14 minutes ahead, leaving a minute of slack
        // for the test's own time. It also writes "" to the device's request.
        click("15 dk ver")
        until {
            policy().extraUntilEpochMs > System.currentTimeMillis() + 14 * 60_000L &&
                cem.get().result.getString("extraTimeRequest") == "" && !shows("Ek süre isteği: Ödev için 15 dk")
        }
        // Duru is not selected, so its request shows with the device name in front; "Reddet"
        // clears it in the document.
        val duru = device("g2", "Duru", "extraTimeRequest" to "Biraz daha", select = false)
        until { shows("Duru: Biraz daha") }
        click("Reddet")
        until { duru.get().result.getString("extraTimeRequest") == "" && !shows("Duru: Biraz daha") }
    }

    @Test
    fun lockAndResume() {
        device("l1", "Lale")
        click("Şimdi kilitle")
        // Locking pauses with no end (Long.MAX_VALUE). Resuming sets the pause to 0 and stores
        // today's start of day in dailyLockLiftedDayEpoch.
        until { policy().pausedUntilEpochMs == Long.MAX_VALUE && shows("Telefon kilitli") }
        click("Kaldığın yerden devam")
        val today = DayClock.startOfDay(System.currentTimeMillis(), ZoneId.systemDefault())
        until { policy().pausedUntilEpochMs == 0L && policy().dailyLockLiftedDayEpoch == today }
    }

    @Test
    fun timeRules() {
        familyId()
        click("Kurallar")
        // A negative limit means off. It is turned on first so the limit slider is on screen.
        if (policy().dailyLimitMinutes < 0) click("Günlük süre sınırı")
        until { policy().dailyLimitMinutes >= 0 }
        // Sliders are found by their SetProgress action. Setting 60 makes a 60-minute limit, and
        // toggling the limit off then stores -1.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        until { policy().dailyLimitMinutes == 60 }
        click("Günlük süre sınırı")
        until { policy().dailyLimitMinutes == -1 }
        val bedtime = policy().bedtimeEnabled
        // The collection is queried again on each access. Once the limit is off, sliders[0] is the
        // bedtime start, and 1320 is minute 1320 of the day.
        rule.onAllNodes(isToggleable())[1].performClick()
        until { policy().bedtimeEnabled != bedtime }
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1320f) }
        until { policy().bedtimeStartMinute == 1320 }
        val revision = policy().revision
        // Saving bedtime must raise the revision and keep the start at 1320.
        click("Yatma saatini kaydet")
        until { policy().revision > revision && policy().bedtimeStartMinute == 1320 }
    }

    @Test
    fun appRules() {
        val apps = listOf(AppInfo("com.game.run", "Koşu Oyunu"), AppInfo("org.school.math", "Matematik"))
        // The listed apps come from appsJson. A package typed by hand is blocked too, and
        // searching "koşu" leaves only Koşu Oyunu, so the search ignores case.
        device("a1", "Ece", "appsJson" to AppJson.format.encodeToString(ListSerializer(AppInfo.serializer()), apps))
        click("Kurallar")
        click("Uygulamalar")
        rule.onNodeWithText("Package name").performTextInput("com.chat.app")
        click("Block")
        until { "com.chat.app" in policy().blockedPackages && shows("com.chat.app") }
        rule.onNodeWithText("Search").performTextInput("koşu")
        until { !shows("Matematik") && !shows("com.chat.app") }
        click("Engelli")
        click("Kilitte izinli")
        click("Günlük sınır koy")
        // An empty field means no limit; 30 stores 30 for com.game.run.
        rule.onNodeWithText("Dakika (boş: sınır yok)").performTextInput("30")
        click("Sınırı kaydet")
        until {
            policy().perAppLimitMinutes["com.game.run"] == 30 && "com.game.run" in policy().blockedPackages &&
                "com.game.run" in policy().lockAllowedPackages && shows("Günlük sınır: 30 dk")
        }
    }

    @Test
    fun webRules() {
        familyId()
        click("Kurallar")
        click("Web")
        // The filter is flipped from whatever it was. Turning on the Video category then adds
        // youtube.com and twitch.tv and leaves the filter on.
        val filter = policy().webFilterEnabled
        click("Web filtresi")
        until { policy().webFilterEnabled != filter }
        onRow("Video", isToggleable()).performClick()
        until { policy().blockedDomains.containsAll(listOf("youtube.com", "twitch.tv")) && policy().webFilterEnabled }
        // Scheme, upper case and path are stripped, so only "example.com" is added.
        rule.onNodeWithText("Domain").performTextInput("HTTPS://Example.COM/path")
        click("Add")
        until { "example.com" in policy().blockedDomains && shows("example.com") }
        // Picks the "Kaldır" button on the example.com row.
        button("Kaldır", "example.com").performClick()
        until { "example.com" !in policy().blockedDomains }
    }

    @Test
    fun securityRules() {
        val familyId = familyId()
        click("Kurallar")
        click("Güvenlik")
        // The Security tab shows the revealed PIN; hiding it clears revealedPin. A five-digit PIN
        // is refused with a message, and a six-digit one becomes releasePinHash.
        val shown = "Aile PIN'i: " + runBlocking { app.store.assignedPin() }
        until { shows(shown) }
        button("Gizle", shown).performClick()
        until { vm.state.value.revealedPin == null && !shows(shown) }
        rule.onNodeWithText("Yeni PIN (en az 6 rakam)").performTextInput("12345")
        click("PIN'i kaydet")
        until { shows("PIN en az 6 rakam olmalı") }
        rule.onNodeWithText("Yeni PIN (en az 6 rakam)").performTextReplacement("654321")
        click("PIN'i kaydet")
        until { policy().releasePinHash == PinHash.of("654321") && !shows("PIN en az 6 rakam olmalı") }
        val settings = policy().lockSettingsWhileBlocked
        val location = policy().locationEnabled
        click("Engelde ayarları kilitle")
        click("Konum paylaşımı")
        until { policy().lockSettingsWhileBlocked != settings && policy().locationEnabled != location }

        // A web link with an empty familyId, expiring a minute ahead. The code is typed in lower
        // case, yet the document is "WEBPANL2", so it is upper-cased before lookup. Linking writes
        // the family id to portals/web-1.
        val link = mapOf("uid" to "web-1", "label" to "Tarayıcı", "familyId" to "", "expiresAt" to System.currentTimeMillis() + 60_000)
        db.collection("webLinks").document("WEBPANL2").set(link)
        rule.onNodeWithText("Web paneli kodu").performTextInput("webpanl2")
        click("Önizle")
        until { shows("Bağlanacak: Tarayıcı") }
        click("Bağla")
        until { shows("Web paneli bağlandı") }
        assertEquals(familyId, db.collection("portals").document("web-1").get().result.getString("familyId"))
    }

    @Test
    fun wordRules() {
        familyId()
        click("Kurallar")
        click("Kelimeler")
        val enabled = policy().wordFilterEnabled
        click("Kelime filtresi")
        until { policy().wordFilterEnabled != enabled }
        // Comma-separated input with a double space inside one entry, stored as "kumar" and "canlı
        // bahis".
        rule.onNodeWithText("Kelimeler (virgülle ayırın)").performTextInput("kumar, canlı  bahis")
        click("Kelime ekle")
        until { policy().blockedWords.containsAll(listOf("kumar", "canlı bahis")) && policy().wordFilterEnabled && shows("kumar") }
        button("Kaldır", "kumar").performClick()
        until { "kumar" !in policy().blockedWords }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun locationOnStreetMap() {
        // The tiles property points the map at a local tile server and must be set before the
        // device is added. The last location shows with five decimals.
        System.setProperty("torderex.tiles", TileServer.start())
        val fix = GeoFix(41.0082, 28.9784, System.currentTimeMillis())
        device("m1", "Mert", "locationJson" to AppJson.format.encodeToString(GeoFix.serializer(), fix))
        until { rule.onAllNodesWithContentDescription("Harita").fetchSemanticsNodes().size == 9 }
        assertTrue(shows("Son konum: 41.00820, 28.97840"))
    }
}
