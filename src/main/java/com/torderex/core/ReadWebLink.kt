/*
 * Fetches one webLinks document by code, suspending until Firestore answers.
 */
package com.torderex.core

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Reads the `webLinks/{code}` document. */
internal suspend fun readWebLink(
    database: FirebaseFirestore,
    code: String,
): DocumentSnapshot {
    // With no Source given, Firestore may serve this from cache when offline.
    return database.collection("webLinks").document(code).get().await()
}
