/*
 * Exercises FamilyStore directly through its suspend API, with each call wrapped in runBlocking.
 * Each test writes through one store call and reads the result back through current() or a
 * dedicated getter. Between them the tests cover device selection with per-device policy, the
 * pairing code, PIN reveal and assignment, clearing a request, and PIN lockout.
 */
package com.torderex.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torderex.policy.PinHash
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The store alone (a plain Application, so no sync edits it meanwhile). */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FamilyStoreTest {
    /**
     * The store takes the Robolectric application context. pinLockOut calls clearPinFailures
     * before counting, so it does not depend on failures left by another test.
     */
    private val store = FamilyStore(ApplicationProvider.getApplicationContext())

    @Test
    fun selectedDevicePolicyComesBackInState() = runBlocking {
        // preferredId selects "b", so updatePolicy edits only Bora's policy. Ada's entry still
        // reports 120, the limit the assertion below expects for a device that was never edited.
        store.replaceDevices(listOf(ChildDevice("a", "Ada"), ChildDevice("b", "Bora")), preferredId = "b")
        store.updatePolicy { it.copy(dailyLimitMinutes = 45) }
        val state = store.current()
        assertEquals("b", state.deviceId)
        assertEquals("Bora", state.deviceName)
        assertEquals(45, state.policy.dailyLimitMinutes)
        assertEquals(120, state.devices.first { it.id == "a" }.policy.dailyLimitMinutes)
        // A selection that left the list falls back to the first device.
        store.replaceDevices(listOf(ChildDevice("c", "Can"), ChildDevice("a", "Ada")))
        assertEquals("c", store.current().deviceId)
    }

    @Test
    fun pairingCodeIsForgotten() = runBlocking {
        store.setPairingCode("ABCDEFGH")
        assertEquals("ABCDEFGH", store.current().pairingCode)
        store.setPairingCode(null)
        assertNull(store.current().pairingCode)
    }

    @Test
    fun revealedPinIsRecordedAsAssigned() = runBlocking {
        // The second argument is the plaintext to reveal, and assignedPin keeps it. Setting a new
        // hash with null later leaves revealedPin null and assignedPin at "123456", while
        // familyPinHash moves to the new hash.
        store.setFamilyPin(PinHash.of("123456"), "123456")
        assertEquals("123456", store.assignedPin())
        assertEquals("123456", store.current().revealedPin)
        store.clearRevealedPin()
        store.setFamilyPin(PinHash.of("654321"), null)
        assertNull(store.current().revealedPin)
        assertEquals("123456", store.assignedPin())
        assertEquals(PinHash.of("654321"), store.familyPinHash())
    }

    @Test
    fun clearedRequestLeavesTheSelectedDevice() = runBlocking {
        store.replaceDevices(listOf(ChildDevice("r", "Rüya", extraTimeRequest = "15 dk")), preferredId = "r")
        assertEquals("15 dk", store.current().extraTimeRequest)
        // Clearing with null empties both the top-level request and the selected device's own
        // entry. It also stores the given revision, 3, in requestSentAtRevision.
        store.updateRequest(null, 3)
        val state = store.current()
        assertNull(state.extraTimeRequest)
        assertNull(state.devices.single().extraTimeRequest)
        assertEquals(3, state.requestSentAtRevision)
    }

    @Test
    fun pinLockOut() = runBlocking {
        store.clearPinFailures()
        // Four failures at time 1,000,000 each return 0, meaning no lock. The fifth returns
        // 1,300,000, a lock lasting 300,000 ms past the given time, which pinLockedUntil then
        // reports.
        repeat(4) { assertEquals(0L, store.recordPinFailure(1_000_000)) }
        assertEquals(1_300_000L, store.recordPinFailure(1_000_000))
        assertEquals(1_300_000L, store.pinLockedUntil())
        store.clearPinFailures()
        assertEquals(0L, store.pinLockedUntil())
        // clearPinFailures restarts the count, so a single failure at 2,000,000 locks nothing
        // again.
        assertEquals(0L, store.recordPinFailure(2_000_000))
    }
}
