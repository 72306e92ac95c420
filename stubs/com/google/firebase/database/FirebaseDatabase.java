// Stands in for Firebase Realtime Database: one tree held in this process. Nodes are TreeMaps in key order
// (leaves: String, Long, Double, Boolean) and are never changed once stored: each write builds a new root,
// so a snapshot is the node it was taken from. Listeners are told on the main thread after each change.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Keys that read as 32-bit integers first, in number order, then the others in string order. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static FirebaseDatabase instance;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The tree lives in memory only: there is nothing to persist to. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts;
    }

    synchronized Object root() {
        return root;
    }

    void write(List<String> path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Object old = root;
            root = set(root, path, 0, toNode(value));
            for (Registration r : registrations) {
                r.changed(old, root, false, events);
            }
        }
        for (Runnable e : events) post(e);
    }

    synchronized void register(Registration r) {
        registrations.add(r);
        List<Runnable> events = new ArrayList<>();
        r.changed(null, root, true, events);
        for (Runnable e : events) post(e);
    }

    synchronized void unregister(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    synchronized boolean isRegistered(Registration r) {
        return registrations.contains(r);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Values as the tree keeps them: whole numbers as Long, Date as its time, maps and beans (by getters) as nodes. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return ((Date) value).getTime();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toNode(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
        } else {
            Method[] methods = value.getClass().getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                try {
                    Object v = toNode(m.invoke(value));
                    if (v != null) map.put(DataSnapshot.property(name.substring(prefix)), v);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot read " + name + " of " + value.getClass(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Integer asInt(String key) {
        if (!key.matches("0|-?[1-9]\\d{0,9}")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    /** A lasting listener on a query: works out what changed between two roots and queues the calls. */
    static class Registration {
        final Query query;
        final Object listener;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void changed(Object oldRoot, Object newRoot, boolean initial, List<Runnable> events) {
            Object before = initial ? null : query.view(oldRoot);
            Object after = query.view(newRoot);
            if (!initial && Objects.equals(before, after)) return;
            String key = query.key();
            if (listener instanceof ValueEventListener) {
                events.add(() -> {
                    if (query.db.isRegistered(this)) ((ValueEventListener) listener).onDataChange(new DataSnapshot(key, after));
                });
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            TreeMap<String, Object> was = children(before), now = children(after);
            for (Map.Entry<String, Object> e : was.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    events.add(() -> {
                        if (query.db.isRegistered(this)) l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    });
                }
            }
            for (Map.Entry<String, Object> e : now.entrySet()) {
                Object old = was.get(e.getKey());
                if (Objects.equals(old, e.getValue())) continue;
                String previous = now.lowerKey(e.getKey());
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                events.add(() -> {
                    if (!query.db.isRegistered(this)) return;
                    if (old == null) l.onChildAdded(snapshot, previous);
                    else l.onChildChanged(snapshot, previous);
                });
            }
        }

        @SuppressWarnings("unchecked")
        private static TreeMap<String, Object> children(Object node) {
            return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>(KEY_ORDER);
        }
    }
}
