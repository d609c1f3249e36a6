package com.torderex.core

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

/**
 * Reads the given document straight from the server (not the local cache).
 */
internal suspend fun readFromServer(ref: DocumentReference): DocumentSnapshot {
    // Source.SERVER fails when offline rather than returning possibly stale cached data.
    return ref.get(Source.SERVER).await()
}
