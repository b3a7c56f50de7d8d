// Stand-in for Firebase Realtime Database: one in-memory JSON tree shared by the whole process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree is nested TreeMaps holding String, Long, Double and Boolean leaves; empty maps are
 * pruned. Writes apply at once; every listener callback is posted to the main looper.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Object lock = new Object();
    private Object root;
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (lock) {
            snapshot = new DataSnapshot(keyOf(query.path), query.select(find(root, query.path)));
        }
        post(() -> listener.onDataChange(snapshot));
    }

    void addChildListener(Query query, ChildEventListener listener) {
        synchronized (lock) {
            ChildRegistration registration = new ChildRegistration(query, listener);
            childRegistrations.add(registration);
            registration.update(find(root, query.path));
        }
    }

    void removeChildListener(ChildEventListener listener) {
        synchronized (lock) {
            for (ChildRegistration registration : childRegistrations) {
                if (registration.listener == listener) {
                    registration.removed = true;
                }
            }
            childRegistrations.removeIf(registration -> registration.removed);
        }
    }

    /** Applies every change (path to tree value, null removes), then reports to child listeners. */
    void write(Map<List<String>, Object> changes) {
        synchronized (lock) {
            for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
                if (change.getValue() == null) {
                    root = remove(root, change.getKey(), 0);
                } else {
                    root = put(root, change.getKey(), 0, change.getValue());
                }
            }
            for (ChildRegistration registration : childRegistrations) {
                for (List<String> changed : changes.keySet()) {
                    if (related(changed, registration.query.path)) {
                        registration.update(find(root, registration.query.path));
                        break;
                    }
                }
            }
        }
    }

    /** 8 characters of time, then 12 of a counter, so keys are unique and sort by creation. */
    String nextPushKey() {
        synchronized (lock) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            pushCount++;
            return encode(lastPushTime, 8) + encode(pushCount, 12);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The value under the path, or null when there is none. */
    static Object find(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        map.put(path.get(index), put(map.get(path.get(index)), path, index + 1, value));
        return map;
    }

    private static Object remove(Object node, List<String> path, int index) {
        if (index == path.size()) {
            return null;
        }
        if (!(node instanceof Map)) {
            return node;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        Object child = remove(map.get(path.get(index)), path, index + 1);
        if (child == null) {
            map.remove(path.get(index));
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int common = Math.min(a.size(), b.size());
        return a.subList(0, common).equals(b.subList(0, common));
    }

    private static String keyOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number & 63));
            number >>>= 6;
        }
        return new String(chars);
    }

    /** A child listener and the children it has last been told about. */
    private static final class ChildRegistration {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> seen = new LinkedHashMap<>();
        volatile boolean removed;

        ChildRegistration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Posts removed, added and changed events that bring the listener up to date. */
        void update(Object node) {
            Map<String, Object> current = query.children(node);
            for (Map.Entry<String, Object> old : seen.entrySet()) {
                if (!current.containsKey(old.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                    tell(() -> listener.onChildRemoved(snapshot));
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> entry : current.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                final String previous = previousKey;
                if (!seen.containsKey(entry.getKey())) {
                    tell(() -> listener.onChildAdded(snapshot, previous));
                } else if (!seen.get(entry.getKey()).equals(entry.getValue())) {
                    tell(() -> listener.onChildChanged(snapshot, previous));
                }
                previousKey = entry.getKey();
            }
            seen = current;
        }

        /** Posts the callback, which is dropped if the listener is removed before it runs. */
        private void tell(Runnable callback) {
            post(() -> {
                if (!removed) {
                    callback.run();
                }
            });
        }
    }
}
