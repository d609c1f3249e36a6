/*
 * Claims a pairing code for a user by running ClaimPairingTransaction on pairings/{code},
 * suspending until the transaction commits or throws.
 */
package com.torderex.core

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun claimPairingCode(db: FirebaseFirestore, code: String, uid: String, name: String) {
    val ref = db.collection("pairings").document(code)
    db.runTransaction(ClaimPairingTransaction(ref, uid, name)).await()
}
