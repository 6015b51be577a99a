/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (no Firebase here): one node of the
 * local JSON tree that FirebaseDatabase reads. Java, so that Kotlin callers may write both
 * getValue() and .value.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node == JSONObject.NULL ? null : node;
    }

    /** The node at a path of keys joined by '/'; a missing one has a null value. */
    public DataSnapshot child(String path) {
        Object at = node;
        for (String key : path.split("/")) {
            at = at instanceof JSONObject ? ((JSONObject) at).opt(key) : null;
        }
        return new DataSnapshot(at);
    }

    public long getChildrenCount() {
        return node instanceof JSONObject ? ((JSONObject) node).length() : 0;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        TreeSet<String> keys = new TreeSet<>();
        if (node instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : keys) {
            children.add(child(key));
        }
        return children;
    }

    /** A leaf's JSON value (String, Integer, Boolean, ...), or null where there is nothing. */
    public Object getValue() {
        return node;
    }
}
