/*
 * Drives ParentApp's sync and remote layer against the FirebaseFirestore and FirebaseAuth
 * instances the app uses. It checks family creation, pairing claims and approval, refusal paths,
 * and policy and device data moving both ways. Most tests first wait in familyId() for the remote
 * status "Bağlı", so the first sync has created or checked the family document. They then write
 * documents straight through db, acting as a child device or as another user. Results arrive on
 * other threads, so they are awaited with eventually, and app.remote.status carries the status
 * text each refusal is checked by.
 */
package com.torderex.parent

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.torderex.core.AppJson
import com.torderex.core.ClaimPairingTransaction
import com.torderex.core.JoinRequest
import com.torderex.parent.notify.ParentListenService
import com.torderex.parent.sync.ParentSync
import com.torderex.policy.CodeGenerator
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.PinHash
import com.torderex.policy.UsageSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** ParentApp as Robolectric starts it from the manifest, on the Firebase stand-in. */
@RunWith(AndroidJUnit4::class)
class ParentSyncTest {
    /**
     * The application from ApplicationProvider, so its store and remote are the ones the app
     * created when it started.
     */
    private val app = ApplicationProvider.getApplicationContext<ParentApp>()
    private val db = FirebaseFirestore.getInstance()

    /**
     * current() is a suspend call; runBlocking gives the assertions a plain snapshot.
     */
    private fun state() = runBlocking { app.store.current() }

    /** The family id, once this app's first sync has created or checked the family document. */
    private fun familyId(): String {
        // familyId in the store is only expected once the status reads "Bağlı", which the !! below
        // relies on.
        eventually { app.remote.status.value == "Bağlı" }
        return state().familyId!!
    }

    /**
     * Device documents hold the policy as a JSON string in policyJson, so tests encode it with the
     * same AppJson format the app decodes with.
     */
    private fun json(policy: FamilyPolicy) = AppJson.format.encodeToString(FamilyPolicy.serializer(), policy)

    @Test
    fun startAndFirstSync() {
        // The app starts ParentListenService at launch. The test builds the service from that
        // exact intent and reads the text of its foreground notification.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ParentListenService::class.java, intent).create().startCommand(0, 1).get()
        val listening = shadowOf(service).lastForegroundNotification
        assertEquals("Çocuk istekleri dinleniyor", listening.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val id = familyId()
        // The family id must match FAMILY_PATTERN, and the family document's ownerUid must be the
        // signed-in user's uid.
        assertTrue(CodeGenerator.FAMILY_PATTERN.matches(id))
        val owner = db.collection("families").document(id).get().result.getString("ownerUid")
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, owner)
        // Each family gets its own PIN, not one built into the app.
        val pin = runBlocking { app.store.assignedPin() }
        // The assigned PIN is six digits with a nonzero first digit, must differ from that fixed
        // value, and is stored as its PinHash.
        assertTrue(pin.matches(Regex("[1-9][0-9]{5}")) && pin != "468315")
        assertEquals(PinHash.of(pin), runBlocking { app.store.familyPinHash() })
        assertTrue(runBlocking { app.store.protectionTightened() })

        // The PIN is set once: a later sync keeps it and leaves a hidden PIN hidden.
        runBlocking { app.store.clearRevealedPin() }
        // A second ParentSync runs on a background scope for about one second and is then
        // cancelled. This is a time window, not a completion signal. It must neither reveal the
        // PIN again nor change its hash.
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { ParentSync(app, app.store, app.remote).run() }
        Thread.sleep(1_000)
        scope.cancel()
        assertNull(state().revealedPin)
        assertEquals(PinHash.of(pin), runBlocking { app.store.familyPinHash() })
    }

    @Test
    fun claimedCodeBecomesAnApprovedDevice() {
        val id = familyId()
        val code = CodeGenerator.newCode()
        // createPairing returns true once the pairing document for this family is written; the
        // document is then claimed as a child would claim it.
        assertTrue(runBlocking { app.remote.createPairing(code, id) })
        val pairing = db.collection("pairings").document(code)
        // The claim happens in a transaction under uid "child-uid". The parent's sync then
        // surfaces it in pendingJoins as a JoinRequest with the same code, uid and name.
        db.runTransaction(ClaimPairingTransaction(pairing, "child-uid", "Tablet")).result
        val join = JoinRequest(code, "child-uid", "Tablet")
        eventually { join in state().pendingJoins }

        // The name passed is blank, yet the device document is named "Tablet", so the requested
        // name is used instead. Approval also stores releasePinHash as pinHash, writes a
        // membership for the child uid, and deletes the pairing document.
        val deviceId = runBlocking { app.remote.approve(join, " ", FamilyPolicy(releasePinHash = "hash")) }!!
        val device = db.collection("families").document(id).collection("devices").document(deviceId).get().result
        assertEquals("Tablet", device.getString("name"))
        assertEquals("child-uid", device.getString("memberUid"))
        assertEquals("hash", device.getString("pinHash"))
        val membership = db.collection("memberships").document("child-uid").get().result
        assertEquals(id, membership.getString("familyId"))
        assertEquals(deviceId, membership.getString("deviceId"))
        assertFalse(pairing.get().result.exists())
        // The sync must both add the approved device under its new id and drop the join request.
        eventually { state().devices.any { it.id == deviceId && it.name == "Tablet" } && join !in state().pendingJoins }
    }

    @Test
    fun usedExpiredAndUnknownCodesAreRefused() {
        val id = familyId()
        val code = CodeGenerator.newCode()
        runBlocking { app.remote.createPairing(code, id) }
        // A claim by the current user records its uid in claimedBy. A second claim of the same
        // code fails with "Kod kullanılmış".
        assertTrue(runBlocking { app.remote.claimPairing(code, "Telefon") })
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, db.collection("pairings").document(code).get().result.getString("claimedBy"))
        assertFalse(runBlocking { app.remote.claimPairing(code, "Başka") })
        assertEquals("Kod kullanılmış", app.remote.status.value)
        // expiresAt of 1 ms since the epoch is long past, so the claim fails as expired. A code
        // with no document at all gives "Kod bulunamadı".
        db.collection("pairings").document("EXPRD234").set(mapOf("familyId" to id, "expiresAt" to 1L, "claimedBy" to ""))
        assertFalse(runBlocking { app.remote.claimPairing("EXPRD234", "Telefon") })
        assertEquals("Kodun süresi doldu", app.remote.status.value)
        assertFalse(runBlocking { app.remote.claimPairing("NOCODE23", "Telefon") })
        assertEquals("Kod bulunamadı", app.remote.status.value)
    }

    @Test
    fun foreignCodesFamiliesAndStaleLinksAreRefused() {
        val id = familyId()
        // The pairing's ownerUid is not the current user, so approve returns null and reports the
        // code as not belonging to this user.
        db.collection("pairings").document("FRGNCD23").set(mapOf("familyId" to id, "ownerUid" to "someone-else"))
        assertNull(runBlocking { app.remote.approve(JoinRequest("FRGNCD23", "kid", "Tablet"), "Tablet", FamilyPolicy()) })
        assertEquals("Bu kod size ait değil", app.remote.status.value)
        // createFamily refuses an existing family document whose ownerUid is another user.
        db.collection("families").document("FRGNFAMLY").set(mapOf("ownerUid" to "someone-else"))
        assertFalse(runBlocking { app.remote.createFamily("FRGNFAMLY") })
        assertEquals("Bu aile size ait değil", app.remote.status.value)
        // An expired web link makes webLinkLabel return null, and makes linkWebPortal fail with
        // the same expiry status that pairing codes use.
        db.collection("webLinks").document("STALEWB2").set(mapOf("uid" to "web-2", "familyId" to "", "expiresAt" to 1L))
        assertNull(runBlocking { app.remote.webLinkLabel("STALEWB2") })
        assertFalse(runBlocking { app.remote.linkWebPortal("STALEWB2", id) })
        assertEquals("Kodun süresi doldu", app.remote.status.value)
    }

    @Test
    fun policiesGoUpAndDevicesComeDown() {
        val devices = db.collection("families").document(familyId()).collection("devices")
        val kid = devices.document("kid1")
        // A child-side document with policy revision 1. Once it is synced in, selecting it and
        // raising the revision makes the sync write the new limit back into policyJson.
        kid.set(mapOf("name" to "Deniz", "policyJson" to json(FamilyPolicy(revision = 1))))
        eventually { state().devices.any { it.id == "kid1" } }
        runBlocking {
            app.store.selectDevice("kid1")
            app.store.updatePolicy { it.copy(dailyLimitMinutes = 33, revision = it.revision + 1) }
        }
        eventually { AppJson.format.decodeFromString(FamilyPolicy.serializer(), kid.get().result.getString("policyJson")!!).dailyLimitMinutes == 33 }

        // A new request posts one notification; a cleared one cancels it.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // SetOptions.merge adds only the request field and keeps name and policyJson. The request
        // must reach both the state and exactly one posted notification.
        kid.set(mapOf("extraTimeRequest" to "15 dk lütfen"), SetOptions.merge())
        eventually { state().extraTimeRequest == "15 dk lütfen" && notifications.size() == 1 }
        val posted = notifications.allNotifications.single()
        assertEquals("15 dk lütfen", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A usage-only update must not repost: assertSame checks that the very same Notification
        // object is still the only one.
        kid.set(mapOf("usageJson" to AppJson.format.encodeToString(UsageSnapshot.serializer(), UsageSnapshot(totalForegroundMs = 60_000))), SetOptions.merge())
        eventually { state().usage?.totalForegroundMs == 60_000L }
        assertSame(posted, notifications.allNotifications.single())
        // An empty string counts as no request, so the notification is cancelled and the state
        // field becomes null.
        kid.set(mapOf("extraTimeRequest" to ""), SetOptions.merge())
        eventually { notifications.size() == 0 }
        assertNull(state().extraTimeRequest)

        // A newer remote revision wins over the local policy; an older one does not.
        kid.set(mapOf("policyJson" to json(FamilyPolicy(dailyLimitMinutes = 77, revision = 10))), SetOptions.merge())
        eventually { state().policy.dailyLimitMinutes == 77 }
        // Revision 3 is below 10. The name change arriving proves this document was processed,
        // while the limit stays at 77.
        kid.set(mapOf("name" to "Deniz K.", "policyJson" to json(FamilyPolicy(dailyLimitMinutes = 5, revision = 3))), SetOptions.merge())
        eventually { state().deviceName == "Deniz K." }
        assertEquals(77, state().policy.dailyLimitMinutes)
    }
}
