/*
 * Approves a join request. It reads the pairing, checks that the caller owns it, creates the
 * device under the pairing's family, records the child's membership, and finally deletes the
 * pairing. These steps are separate awaited calls, not a transaction.
 */
package com.torderex.core

import com.torderex.policy.FamilyPolicy
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun writeApprovedDevice(db: FirebaseFirestore, request: JoinRequest, uid: String, deviceId: String, cleanName: String, policy: FamilyPolicy) {
    val pairing = db.collection("pairings").document(request.code).get().await()
    val familyId = pairing.getString("familyId") ?: error("Eşleştirme yok")
    // The check runs before any write, so a mismatched owner changes nothing.
    check(pairing.getString("ownerUid") == uid) { "Bu kod size ait değil" }
    // set overwrites any device with this id. Usage, location and request fields start empty,
    // appsJson starts as an empty JSON array, and telemetryAt starts at 0.
    db.collection("families").document(familyId).collection("devices").document(deviceId).set(
        mapOf(
            "name" to cleanName, "memberUid" to request.childUid, "policyJson" to AppJson.format.encodeToString(FamilyPolicy.serializer(), policy),
            "pinHash" to policy.releasePinHash, "usageJson" to "", "locationJson" to "", "appsJson" to "[]", "extraTimeRequest" to "", "telemetryAt" to 0L
        )
    ).await()
    db.collection("memberships").document(request.childUid).set(mapOf("familyId" to familyId, "deviceId" to deviceId, "name" to cleanName)).await()
    // The pairing is deleted only after both writes succeed.
    pairing.reference.delete().await()
}
