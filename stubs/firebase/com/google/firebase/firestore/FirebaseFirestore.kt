/*
 * Stand-in for Cloud Firestore, which no registry serves: an in-memory document store shared by
 * the whole process, with only the members that the app calls. Documents are field maps keyed by
 * their path ("families/F/devices/D"); every write tells the snapshot listeners whose answer changed.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<Listener<*>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /** Runs [function] with the store locked, then applies its writes all together, or none. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = task {
        val transaction = Transaction()
        val result = synchronized(this) { function.apply(transaction).also { store(transaction.writes) } }
        notifyListeners()
        result
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** The documents directly in [collection] whose fields equal [filters], by id. */
    internal fun query(collection: String, filters: List<Pair<String, Any?>>): List<DocumentSnapshot> =
        synchronized(this) {
            documents.filterKeys { it.substringBeforeLast('/') == collection }
                .filter { (_, fields) -> filters.all { (field, value) -> fields[field] == value } }
                .toSortedMap()
                .map { (path, fields) -> DocumentSnapshot(DocumentReference(this, path), fields) }
        }

    /** Applies each change (old fields to new, null deletes) in order, then tells the listeners. */
    internal fun write(changes: List<Change>) {
        store(changes)
        notifyListeners()
    }

    private fun store(changes: List<Change>) = synchronized(this) {
        val staged = HashMap<String, Map<String, Any?>?>()
        changes.forEach { (path, change) -> staged[path] = change(if (path in staged) staged[path] else documents[path]) }
        staged.forEach { (path, fields) -> if (fields == null) documents.remove(path) else documents[path] = fields }
    }

    private fun notifyListeners() = listeners.forEach { it.check() }

    internal fun <T> listen(answer: () -> T, deliver: (T) -> Unit): ListenerRegistration {
        val listener = Listener(answer, deliver)
        listeners.add(listener)
        listener.check()
        return ListenerRegistration { listeners.remove(listener) }
    }

    private class Listener<T>(private val answer: () -> T, private val deliver: (T) -> Unit) {
        private var last: Any? = Unit

        @Synchronized
        fun check() {
            val now = answer()
            if (now != last) {
                last = now
                deliver(now)
            }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

internal typealias Change = Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>

internal fun updating(path: String, data: Map<String, Any?>): (Map<String, Any?>?) -> Map<String, Any?> =
    { (it ?: throw FirebaseFirestoreException("No document to update: $path")) + data }

internal inline fun <T> task(block: () -> T): Task<T> =
    try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
