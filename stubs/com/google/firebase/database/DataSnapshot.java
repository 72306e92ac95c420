// Stands in for Firebase Realtime Database's DataSnapshot: one node of the in-process tree, read back as
// plain values or as a bean filled through its setters.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts.get(parts.size() - 1), FirebaseDatabase.get(node, parts));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return list;
    }

    /** String, Boolean, Long, Double, or a Map of these; null when absent. */
    public Object getValue() {
        // Firebase returns a List for a node whose keys are 0, 1, 2 and so on; this stub always
        // gives a Map.
        return plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(node, type);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + node + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null) return null;
        // A Long outside the int range wraps silently here, whereas Firebase's class mapper
        // throws.
        if (t == Integer.class || t == int.class) return ((Number) v).intValue();
        if (t == Long.class || t == long.class) return ((Number) v).longValue();
        if (t == Double.class || t == double.class) return ((Number) v).doubleValue();
        if (t == Float.class || t == float.class) return ((Number) v).floatValue();
        if (t == Boolean.class || t == boolean.class) return (Boolean) v;
        if (t == Date.class) return new Date(((Number) v).longValue());
        if (t == Object.class || Map.class.isAssignableFrom(t)) return plain(v);
        if (!(v instanceof Map)) return t.cast(v);
        try {
            Object bean = t.getConstructor().newInstance();
            // Only public setters are used here; Firebase's class mapper also fills public fields.
            for (Method m : t.getMethods()) {
                if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1) {
                    Object value = ((Map<?, ?>) v).get(property(m.getName().substring(3)));
                    if (value != null) m.invoke(bean, convert(value, m.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make a " + t.getName() + " from " + v, e);
        }
    }

    /** Bean property name of a getter/setter without its prefix: "UserId" gives "userId". */
    static String property(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
