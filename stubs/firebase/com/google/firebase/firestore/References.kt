/*
 * Stand-in for Cloud Firestore's references, queries and snapshots (see FirebaseFirestore.kt).
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(db, path, filters + (field to value))

    /**
     * The source is ignored and the store is always read, unlike Firestore, where CACHE reads only
     * the local cache.
     */
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = task { QuerySnapshot(db.query(path, filters)) }

    /**
     * Events arrive at once on the thread that wrote, unlike Firestore, which by default delivers
     * them on the main thread.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen({ db.query(path, filters) }) { listener.onEvent(QuerySnapshot(it), null) }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList()) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(db, "$path/$name")

    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = task { snapshot() }

    fun set(data: Map<String, Any?>, options: SetOptions = SetOptions.OVERWRITE): Task<Void?> = task {
        db.write(listOf(path to { old -> if (options.merge) old.orEmpty() + data else data }))
        null
    }

    /**
     * A dotted key stays one top-level field here, unlike Firestore, which takes it as a path into
     * nested maps.
     */
    fun update(data: Map<String, Any?>): Task<Void?> = task {
        db.write(listOf(path to updating(path, data)))
        null
    }

    fun delete(): Task<Void?> = task {
        db.write(listOf(path to { null }))
        null
    }

    internal fun snapshot() = DocumentSnapshot(this, db.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    fun getString(field: String): String? = fields?.get(field) as? String

    fun getLong(field: String): Long? = (fields?.get(field) as? Number)?.toLong()

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode() = reference.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class Transaction internal constructor() {
    internal val writes = ArrayList<Change>()

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(ref: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) throw FirebaseFirestoreException("Every read must come before the writes")
        return ref.snapshot()
    }

    fun set(ref: DocumentReference, data: Map<String, Any?>): Transaction = apply { writes.add(ref.path to { data }) }

    fun update(ref: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes.add(ref.path to updating(ref.path, data)) }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)

        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
