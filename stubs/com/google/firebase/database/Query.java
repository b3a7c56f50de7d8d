// Stand-in for Firebase Realtime Database: an ordered, filtered view of the children of a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Children are ordered by key (plain string order) unless orderByChild was called, in which case
 * they are ordered by that child's value, then by key. equalTo keeps the children whose ordered
 * value (or key) equals the given string; limitToLast keeps the last n of the ordered children.
 */
public class Query {

    final List<String> path;
    private final List<String> orderChild;
    private final boolean filtered;
    private final String equalValue;
    private final int limitLast;

    Query(List<String> path, List<String> orderChild, boolean filtered, String equalValue, int limitLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.filtered = filtered;
        this.equalValue = equalValue;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, splitPath(childPath), filtered, equalValue, limitLast);
    }

    public Query orderByKey() {
        return new Query(path, null, filtered, equalValue, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderChild, true, value, limitLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        return new Query(path, orderChild, filtered, equalValue, limit);
    }

    /** Delivers one snapshot of the current value, later, on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().readOnce(this, listener);
    }

    /** Reports every current child as added, then each later change that affects this query. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().addChildListener(this, listener);
        return listener;
    }

    /** Stops the listener's callbacks, including those already posted. */
    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().removeChildListener(listener);
    }

    /** The value a snapshot of this query holds, given the stored node at its location. */
    Object select(Object node) {
        if (!(node instanceof Map)) {
            return filtered || limitLast > 0 ? null : node;
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** Copies of the children this query selects, in query order. */
    LinkedHashMap<String, Object> children(Object node) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        if (!(node instanceof Map)) {
            return result;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> typed = (Map.Entry<String, Object>) entry;
            if (!filtered || matches(typed)) {
                entries.add(typed);
            }
        }
        if (orderChild != null) {
            Collections.sort(entries, (a, b) -> {
                int byValue = ValueMapper.compare(orderValue(a.getValue()), orderValue(b.getValue()));
                return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
            });
        } else {
            Collections.sort(entries, (a, b) -> a.getKey().compareTo(b.getKey()));
        }
        int from = limitLast > 0 ? Math.max(0, entries.size() - limitLast) : 0;
        for (Map.Entry<String, Object> entry : entries.subList(from, entries.size())) {
            result.put(entry.getKey(), ValueMapper.copyTree(entry.getValue()));
        }
        return result;
    }

    private boolean matches(Map.Entry<String, Object> entry) {
        Object value = orderChild == null ? entry.getKey() : orderValue(entry.getValue());
        return equalValue == null ? value == null : equalValue.equals(value);
    }

    private Object orderValue(Object child) {
        return orderChild.isEmpty() ? child : FirebaseDatabase.find(child, orderChild);
    }

    /** Splits "a/b/c" (leading, trailing or doubled '/' ignored) into its keys. */
    static List<String> splitPath(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("path must not be null");
        }
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            for (char c : new char[] {'.', '#', '$', '[', ']'}) {
                if (key.indexOf(c) >= 0) {
                    throw new DatabaseException("Invalid path: " + pathString);
                }
            }
            keys.add(key);
        }
        return keys;
    }

    static List<String> concat(List<String> base, List<String> more) {
        List<String> joined = new ArrayList<>(base);
        joined.addAll(more);
        return Collections.unmodifiableList(joined);
    }
}
