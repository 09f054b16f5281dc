/* Stand-in for Firebase Realtime Database's DatabaseReference (not served by any registry): a
 * path in the in-memory tree of FirebaseDatabase; writes apply at once and their callbacks are
 * posted to the main thread. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCount;

    DatabaseReference(List<String> path) {
        super(path, null, false, null, -1);
    }

    /** The reference at a relative path ('a/b/c'). */
    public DatabaseReference child(String relativePath) {
        return new DatabaseReference(resolve(relativePath));
    }

    private List<String> resolve(String relativePath) {
        List<String> p = new ArrayList<>(path);
        for (String k : relativePath.split("/")) {
            if (!k.isEmpty()) p.add(k);
        }
        return p;
    }

    /** A child with a new unique key; keys sort in creation order. */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            key = encode(lastPushTime, 8) + encode(pushCount++, 12);
        }
        return child(key);
    }

    private static String encode(long n, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--, n >>>= 6) out[i] = PUSH_CHARS.charAt((int) (n & 63));
        return new String(out);
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes every entry (keys may be 'a/b' paths, null values delete) at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(resolve(e.getKey()), e.getValue());
        FirebaseDatabase.write(writes);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Runs the handler on the main thread against the current value and stores its result. */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                setValue(handler.doTransaction(new MutableData(FirebaseDatabase.read(path))).data.value);
                final DataSnapshot committed = snapshot();
                FirebaseDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, true, committed);
                    }
                });
            }
        });
    }

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }
}
