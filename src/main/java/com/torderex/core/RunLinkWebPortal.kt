/*
 * Runs one Firestore transaction over a code's webLinks document for a family.
 */
package com.torderex.core

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun runLinkWebPortal(
    database: FirebaseFirestore,
    code: String,
    familyId: String,
): Any? {
    val link = database.collection("webLinks").document(code)
    // await returns the transaction's result, or throws if the transaction fails.
    return database.runTransaction(LinkWebPortalTransaction(link, familyId, database)).await()
}
