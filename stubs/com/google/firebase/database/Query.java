/* Stand-in for Firebase Realtime Database's Query (not served by any registry): evaluates its
 * ordering and filters over the in-memory tree of FirebaseDatabase and keeps its listeners live. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final List<String> path;
    /** Child path the children are ordered by; null orders them by key. */
    private final String orderBy;
    private final boolean hasEqualTo;
    private final Object equalTo;
    /** limitToFirst, or -1 for none. */
    private final int limit;

    Query(List<String> path, String orderBy, boolean hasEqualTo, Object equalTo, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    /**
     * Calling this again just replaces the ordering here, whereas Firebase throws
     * IllegalArgumentException when a query already has an orderBy.
     */
    public Query orderByChild(String childPath) {
        return new Query(path, childPath, hasEqualTo, equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value, limit);
    }

    /**
     * Any count is accepted here, a negative one meaning no limit and zero giving no children;
     * Firebase's limitToFirst throws IllegalArgumentException unless the count is positive or if a
     * limit is already set.
     */
    public Query limitToFirst(int count) {
        return new Query(path, orderBy, hasEqualTo, equalTo, count);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * onCancelled is never called in this stub, since the in-memory tree has no access rules,
     * while Firebase calls it when listening is denied.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(new Registration(listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.register(new Registration(listener));
        return listener;
    }

    /**
     * This drops the listener from every query it was added to, not just from this location as
     * Firebase does.
     */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unregister(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(key(), result());
    }

    /** The query's value: the node itself, or its matching children in order in a LinkedHashMap. */
    private Object result() {
        Object node = FirebaseDatabase.read(path);
        if ((orderBy == null && !hasEqualTo && limit < 0) || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (hasEqualTo) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (compareValues(orderValue(children.get(i)), equalTo) != 0) children.remove(i);
            }
        }
        if (orderBy != null) {
            // Stable sort: ties stay in key order.
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(orderValue(a), orderValue(b));
                }
            });
        }
        if (limit >= 0 && children.size() > limit) children = children.subList(0, limit);
        if (children.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) out.put(e.getKey(), e.getValue());
        return out;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : new DataSnapshot(null, child.getValue()).child(orderBy).getValue();
    }

    /** Firebase value order: missing, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean || a instanceof String) return ((Comparable<Object>) a).compareTo(b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** A live listener on this query, with the result it last reported. */
    class Registration {
        final Object listener;
        volatile boolean active = true;
        /** Until the first refresh, equal to no result, so that it reports the current one. */
        private Object last = new Object();

        Registration(Object listener) {
            this.listener = listener;
        }

        /** Evaluates the query again and reports what changed since the last result. */
        void refresh() {
            Object now = result();
            if (listener instanceof ValueEventListener) {
                if (!Objects.equals(now, last)) {
                    final DataSnapshot snapshot = new DataSnapshot(key(), now);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ((ValueEventListener) listener).onDataChange(snapshot);
                        }
                    });
                }
            } else {
                diffChildren(children(last), children(now));
            }
            last = now;
        }

        /** Posts removed, then added, changed and moved events that turn old into now, in the
         *  order a listener can replay them on a list. */
        private void diffChildren(Map<String, Object> old, Map<String, Object> now) {
            final ChildEventListener l = (ChildEventListener) listener;
            List<String> order = new ArrayList<>();
            for (final String key : old.keySet()) {
                if (now.containsKey(key)) {
                    order.add(key);
                } else {
                    final DataSnapshot removed = new DataSnapshot(key, old.get(key));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildRemoved(removed);
                        }
                    });
                }
            }
            int i = 0;
            for (String key : now.keySet()) {
                final DataSnapshot s = new DataSnapshot(key, now.get(key));
                final String prev = i == 0 ? null : order.get(i - 1);
                int at = order.indexOf(key);
                if (at < 0) {
                    order.add(i, key);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildAdded(s, prev);
                        }
                    });
                } else {
                    if (!Objects.equals(old.get(key), now.get(key))) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                l.onChildChanged(s, prev);
                            }
                        });
                    }
                    if (at != i) {
                        order.add(i, order.remove(at));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                l.onChildMoved(s, prev);
                            }
                        });
                    }
                }
                i++;
            }
        }

        private Map<String, Object> children(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
        }

        /** Posts r unless this listener is removed before it runs. */
        private void post(final Runnable r) {
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    if (active) r.run();
                }
            });
        }
    }
}
