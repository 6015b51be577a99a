/*
 * Stand-in for the Firebase Realtime Database (no Firebase server here): the database's whole tree
 * is a local JSON file, named by the system property firebase.database.file (default
 * stubs/database.json).
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

import java.io.File

import org.json.JSONObject

class FirebaseDatabase private constructor() {

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        fun getInstance() = FirebaseDatabase()
    }
}

class DatabaseReference internal constructor(private val path: String) {

    /** Posts the snapshot at this path now and after each setValue, until removeEventListener. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners[listener] = path
        post(listener) { listener in listeners }
        return listener
    }

    /** Posts the snapshot at this path once. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = post(listener) { true }

    fun removeEventListener(listener: ValueEventListener) {
        listeners.remove(listener)
    }

    /** Writes the value at this path into the file, then tells the listeners above or below it. */
    fun setValue(value: Any?) {
        val root = JSONObject(file().readText())
        val keys = path.split("/")
        var node = root
        for (key in keys.dropLast(1)) {
            node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
        }
        node.put(keys.last(), JSONObject.wrap(value))
        file().writeText(root.toString())
        listeners.filterValues { "$it/".startsWith("$path/") || "$path/".startsWith("$it/") }
            .forEach { (listener, at) -> DatabaseReference(at).post(listener) { listener in listeners } }
    }

    /** Reads the file and posts the snapshot at this path to the main looper, or the error. */
    private fun post(listener: ValueEventListener, active: () -> Boolean) {
        val file = file()
        Handler(Looper.getMainLooper()).post {
            if (!active()) return@post
            val root = try {
                JSONObject(file.readText())
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError(Exception("Cannot read the database $file: ${e.message}", e)))
                return@post
            }
            listener.onDataChange(DataSnapshot(root).child(path))
        }
    }

    private fun file() = File(System.getProperty("firebase.database.file", "stubs/database.json"))

    private companion object {
        val listeners = LinkedHashMap<ValueEventListener, String>()
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(private val exception: Exception) {
    fun toException() = exception
}
