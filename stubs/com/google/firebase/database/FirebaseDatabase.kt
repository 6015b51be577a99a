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

    /** Reads the file and posts the snapshot at this path to the main looper, or the error. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val file = File(System.getProperty("firebase.database.file", "stubs/database.json"))
        Handler(Looper.getMainLooper()).post {
            val root = try {
                JSONObject(file.readText())
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError(Exception("Cannot read the database $file: ${e.message}", e)))
                return@post
            }
            listener.onDataChange(DataSnapshot(root).child(path))
        }
        return listener
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(private val exception: Exception) {
    fun toException() = exception
}
