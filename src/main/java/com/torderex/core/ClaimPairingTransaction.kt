/*
 * A Firestore transaction body that marks an existing, unclaimed and unexpired pairing document as
 * claimed by uid, storing the proposed name.
 */
package com.torderex.core

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction

internal class ClaimPairingTransaction(
    private val ref: DocumentReference,
    private val uid: String,
    private val name: String,
) : Transaction.Function<Unit> {
    override fun apply(transaction: Transaction) {
        val snap = transaction.get(ref)
        if (!snap.exists()) {
            error("Kod bulunamadı")
        }
        // A missing or blank claimedBy counts as unclaimed, and writePairing creates codes with an
        // empty claimedBy.
        if (snap.getString("claimedBy").orEmpty().isNotBlank()) {
            error("Kod kullanılmış")
        }
        // A missing expiresAt becomes 0, so that code is always treated as expired.
        val expiresAt = snap.getLong("expiresAt") ?: 0L
        if (expiresAt < System.currentTimeMillis()) {
            error("Kodun süresi doldu")
        }
        transaction.update(ref, mapOf("claimedBy" to uid, "proposedName" to name))
    }
}
