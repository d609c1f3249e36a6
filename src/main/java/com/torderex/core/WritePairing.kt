/*
 * Creates a pairing code that lasts 15 minutes for a family owner, after first trying to remove
 * that owner's other unclaimed codes.
 */
package com.torderex.core

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun writePairing(db: FirebaseFirestore, code: String, familyId: String, uid: String) {
    // Best-effort removal of this owner's other unclaimed codes; failures are ignored.
    runCatching {
        db.collection("pairings").whereEqualTo("ownerUid", uid).get().await().documents
            .filter { it.getString("claimedBy").orEmpty().isBlank() && it.id != code }
            .forEach { stale -> stale.reference.delete() }
    }
    // Example: a code created at time T gets expiresAt T + 900000 ms. claimedBy starts empty, so
    // claimPairingCode can accept the code.
    db.collection("pairings").document(code).set(
        mapOf("familyId" to familyId, "ownerUid" to uid, "expiresAt" to System.currentTimeMillis() + 15 * 60_000L, "proposedName" to "", "claimedBy" to "")
    ).await()
}
