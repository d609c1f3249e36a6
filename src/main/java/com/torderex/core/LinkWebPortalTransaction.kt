/*
 * A Firestore transaction body that ties a web portal link document to a family. It checks that
 * the link exists, has no familyId yet and has not expired. It then writes familyId onto the link
 * and onto portals/{uid}, where uid is read from the link itself.
 */
package com.torderex.core

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction

internal class LinkWebPortalTransaction(
    private val link: DocumentReference,
    private val familyId: String,
    private val database: FirebaseFirestore,
) : Transaction.Function<Unit> {
    override fun apply(transaction: Transaction) {
        val snapshot = transaction.get(link)
        if (!snapshot.exists()) {
            error("Kod bulunamadı")
        }
        if (!snapshot.getString("familyId").orEmpty().isBlank()) {
            error("Kod kullanılmış")
        }
        val expiresAt = snapshot.getLong("expiresAt") ?: 0L
        if (expiresAt < System.currentTimeMillis()) {
            error("Kodun süresi doldu")
        }
        // A missing or blank uid fails with the same message as a missing document. All reads
        // finish before the writes, which Firestore transactions require.
        val webUid = snapshot.getString("uid")?.takeIf { it.isNotBlank() } ?: error("Kod bulunamadı")
        transaction.update(link, mapOf("familyId" to familyId))
        // set replaces the whole portal document, leaving only familyId.
        transaction.set(
            database.collection("portals").document(webUid),
            mapOf("familyId" to familyId),
        )
    }
}
