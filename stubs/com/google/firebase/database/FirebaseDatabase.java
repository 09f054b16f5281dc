/* Stand-in for Firebase Realtime Database (not served by any registry): one in-memory tree shared
 * by the whole process, with the live listeners that watch it. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Converts model objects, skipping members marked @Exclude. */
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new com.google.gson.ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(com.google.gson.FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    /** The data: nested TreeMaps (ordered by KEYS) of String, Long, Double, Boolean and Lists.
     *  Never changed in place; a write replaces the maps along its path. */
    private static Object root;
    /** Live listeners (Query.Registration) in the order they were added. */
    private static final List<Query.Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // ---------------------------- The tree ----------------------------

    /** Answers the plain value stored at path, or null. */
    static synchronized Object read(List<String> path) {
        if (path.equals(Arrays.asList(".info", "serverTimeOffset"))) return 0L;
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Stores value (null deletes) at each path of writes at once, then tells the listeners. */
    static synchronized void write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
            root = put(root, w.getKey(), 0, plain(w.getValue()));
        }
        for (Query.Registration r : new ArrayList<>(registrations)) {
            r.refresh();
        }
    }

    /** Answers a copy of node with value put at path[i..]; emptied maps vanish. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Turns a written value into the stored form: Long for integers, Double, Boolean, String,
     *  key-ordered maps without nulls, lists; any other object through its fields (gson). */
    static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = plain(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) list.add(plain(o));
            return list.isEmpty() ? null : list;
        }
        if (v instanceof JsonElement) return plainJson((JsonElement) v);
        return plainJson(GSON.toJsonTree(v));
    }

    private static Object plainJson(JsonElement e) {
        if (e.isJsonObject()) {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) map.put(c.getKey(), c.getValue());
            return plain(map);
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement c : (JsonArray) e) list.add(c);
            return plain(list);
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = (JsonPrimitive) e;
        return p.isBoolean() ? p.getAsBoolean() : p.isString() ? p.getAsString() : plain(p.getAsNumber());
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    // ---------------------------- Listeners ----------------------------

    /** Adds a listener and reports the current result to it. */
    static synchronized void register(Query.Registration r) {
        registrations.add(r);
        r.refresh();
    }

    /** Drops every registration of listener (a ValueEventListener or ChildEventListener). */
    static synchronized void unregister(Object listener) {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** Runs a callback on the main thread after the current call returns. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
