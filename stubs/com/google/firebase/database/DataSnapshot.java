/* Stand-in for Firebase Realtime Database's DataSnapshot (not served by any registry): an
 * immutable copy of a node of the in-memory tree, its children in the query's order. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** Plain value: null, String, Long, Double, Boolean, List or an ordered Map. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The plain value: Map, List, Long, Double, Boolean, String or null. */
    public Object getValue() {
        return value;
    }

    /** Builds the value as type (a model class from its public fields, Integer, Long, String...). */
    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    static <T> T convert(Object value, Class<T> type) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), type);
    }

    public boolean exists() {
        return value != null;
    }

    /** The node at a relative path ('a/b'); absent nodes have a null value. */
    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String k : path.split("/")) {
            if (k.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            last = k;
        }
        return new DataSnapshot(last, node);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
