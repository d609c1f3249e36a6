package com.torderex.core

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/** Merges the given fields into the device document (creates it if absent, leaving other fields untouched). */
internal suspend fun mergeDeviceFields(
    database: FirebaseFirestore,
    familyId: String,
    deviceId: String,
    fields: Map<String, Any?>,
): Void? {
    // SetOptions.merge() writes only the keys in fields; a null value stores a null field instead
    // of deleting it.
    return database.collection("families")
        .document(familyId)
        .collection("devices")
        .document(deviceId)
        .set(fields, SetOptions.merge())
        .await()
}
