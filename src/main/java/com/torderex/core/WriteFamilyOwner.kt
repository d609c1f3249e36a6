/*
 * Overwrites the given document so that it holds only ownerUid, suspending until the write
 * completes.
 */
package com.torderex.core

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal suspend fun writeFamilyOwner(ref: DocumentReference, uid: String) {
    ref.set(mapOf("ownerUid" to uid)).await()
}
