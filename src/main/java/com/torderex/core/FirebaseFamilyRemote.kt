package com.torderex.core

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.torderex.policy.AppInfo
import com.torderex.policy.CodeGenerator
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The family's cloud side on Firestore: the family document, pairing codes, device documents,
 * memberships and web panel links. Failures go to [report] and show in [status]; calls that
 * answer with a Boolean or a nullable value say false or null instead of throwing.
 */
class FirebaseFamilyRemote(context: Context) {
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private val statusText = MutableStateFlow("")

    /** The last connection state or error message, for the parent to read. */
    val status: StateFlow<String> = statusText.asStateFlow()

    fun prepare() {
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
        statusText.value = "Bağlanıyor…"
    }

    fun report(error: Throwable) {
        statusText.value = error.message ?: error.toString()
    }

    /** The signed-in uid, signing in anonymously first when nobody is; null on failure. */
    suspend fun ensureSignedIn(): String? = attempt {
        (auth.currentUser ?: auth.signInAnonymously().await().user)?.uid
    }

    /** Creates the family document owned by this uid, or checks that an existing one is ours. */
    suspend fun createFamily(familyId: String): Boolean = attempt {
        val uid = ensureSignedIn() ?: return false
        val ref = db.collection("families").document(familyId)
        val existing = readFromServer(ref)
        if (!existing.exists()) {
            writeFamilyOwner(ref, uid)
        } else {
            check(existing.getString("ownerUid") == uid) { "Bu aile size ait değil" }
        }
        statusText.value = "Bağlı"
        true
    } ?: false

    suspend fun createPairing(code: String, familyId: String): Boolean = attempt {
        writePairing(db, code, familyId, ensureSignedIn() ?: return false)
        true
    } ?: false

    suspend fun deletePairing(code: String): Boolean = attempt {
        db.collection("pairings").document(code).delete().await()
        true
    } ?: false

    /** This owner's claimed pairing codes, as join requests. */
    fun observePairings(): Flow<List<JoinRequest>> = flow {
        val uid = ensureSignedIn() ?: return@flow
        emitAll(
            db.collection("pairings").whereEqualTo("ownerUid", uid).changes { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val child = doc.getString("claimedBy").orEmpty()
                    if (child.isBlank()) null else JoinRequest(doc.id, child, doc.getString("proposedName").orEmpty())
                }
            },
        )
    }

    /** Child side: claims [code] for this uid under the proposed [name]. */
    suspend fun claimPairing(code: String, name: String): Boolean = attempt {
        claimPairingCode(db, code, ensureSignedIn() ?: return false, name)
        true
    } ?: false

    /** Writes the new device, its membership and removes the pairing; answers the new device id. */
    suspend fun approve(request: JoinRequest, name: String, policy: FamilyPolicy): String? = attempt {
        val deviceId = CodeGenerator.newCode()
        writeApprovedDevice(db, request, ensureSignedIn() ?: return null, deviceId, name.trim().ifBlank { request.proposedName }, policy)
        deviceId
    }

    suspend fun renameDevice(familyId: String, deviceId: String, uid: String, name: String): Boolean = attempt {
        mergeDeviceFields(db, familyId, deviceId, mapOf("name" to name))
        if (uid.isNotBlank()) {
            db.collection("memberships").document(uid).set(mapOf("name" to name), SetOptions.merge()).await()
        }
        true
    } ?: false

    /** The label of the web session waiting under [code], or null when the code is not usable. */
    suspend fun webLinkLabel(code: String): String? = attempt {
        val link = readWebLink(db, code)
        val usable = link.exists() && link.getString("familyId").orEmpty().isBlank() &&
            (link.getLong("expiresAt") ?: 0L) >= System.currentTimeMillis()
        if (usable) link.getString("label") ?: link.getString("uid") else null
    }

    suspend fun linkWebPortal(code: String, familyId: String): Boolean = attempt {
        runLinkWebPortal(db, code, familyId)
        true
    } ?: false

    /** Sets or (null) clears the device's extra-time request. */
    suspend fun publishRequest(familyId: String, deviceId: String, request: String?): Boolean = attempt {
        mergeDeviceFields(db, familyId, deviceId, mapOf("extraTimeRequest" to request.orEmpty()))
        true
    } ?: false

    suspend fun publishDevicePolicy(familyId: String, deviceId: String, policy: FamilyPolicy): Boolean = attempt {
        val fields = mapOf(
            "policyJson" to AppJson.format.encodeToString(FamilyPolicy.serializer(), policy),
            "pinHash" to policy.releasePinHash,
        )
        mergeDeviceFields(db, familyId, deviceId, fields)
        true
    } ?: false

    fun observeDevices(familyId: String): Flow<List<ChildDevice>> =
        db.collection("families").document(familyId).collection("devices").changes { snapshot ->
            snapshot.documents.map(::device)
        }

    private fun device(doc: DocumentSnapshot) = ChildDevice(
        id = doc.id,
        name = doc.getString("name").orEmpty(),
        memberUid = doc.getString("memberUid").orEmpty(),
        policy = decode(doc.getString("policyJson"), FamilyPolicy.serializer()) ?: FamilyPolicy(),
        usage = decode(doc.getString("usageJson"), UsageSnapshot.serializer()),
        location = decode(doc.getString("locationJson"), GeoFix.serializer()),
        apps = decode(doc.getString("appsJson"), ListSerializer(AppInfo.serializer())).orEmpty(),
        extraTimeRequest = doc.getString("extraTimeRequest")?.takeIf { it.isNotBlank() },
    )

    /** Blank or unreadable JSON reads as null. */
    private fun <T> decode(raw: String?, serializer: KSerializer<T>): T? =
        raw?.takeIf { it.isNotBlank() }
            ?.let { runCatching { AppJson.format.decodeFromString(serializer, it) }.getOrNull() }

    private fun <T> Query.changes(map: (QuerySnapshot) -> T): Flow<T> = callbackFlow {
        val registration = addSnapshotListener { snapshot, error ->
            if (error != null) report(error) else if (snapshot != null) trySend(map(snapshot))
        }
        awaitClose { registration.remove() }
    }

    private inline fun <T> attempt(block: () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            report(e)
            null
        }
}
