// Stands in for Firebase Realtime Database's Query: a place in the in-process tree, optionally cut to a key range.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String start;
    private final String end;

    Query(FirebaseDatabase db, List<String> path, String start, String end) {
        this.db = db;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    /** Children are always kept in key order. */
    public Query orderByKey() {
        return new Query(db, path, start, end);
    }

    public Query startAt(String key) {
        return new Query(db, path, key, end);
    }

    public Query endAt(String key) {
        return new Query(db, path, start, key);
    }

    /** Every node is in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(key(), view(db.root()));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(path, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The node this query sees in the given root: null when absent or when no child is in range. */
    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (start == null && end == null) return node;
        if (!(node instanceof TreeMap)) return null;
        TreeMap<String, Object> cut = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) {
            if ((start == null || FirebaseDatabase.KEY_ORDER.compare(e.getKey(), start) >= 0)
                    && (end == null || FirebaseDatabase.KEY_ORDER.compare(e.getKey(), end) <= 0)) {
                cut.put(e.getKey(), e.getValue());
            }
        }
        return cut.isEmpty() ? null : cut;
    }
}
