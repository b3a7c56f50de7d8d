// Stand-in for Firebase Realtime Database: an unchanging copy of the data at a location or query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    /** value is a private copy: a tree value, or a map of the children in query order. */
    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A copy of the data: Map, String, Long, Double, Boolean, or null when nothing is stored. */
    public Object getValue() {
        return ValueMapper.copyOut(value);
    }

    /** The data mapped onto a new instance of the class (public fields), or null. */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.toObject(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        List<String> keys = Query.splitPath(path);
        if (keys.isEmpty()) {
            return this;
        }
        return new DataSnapshot(keys.get(keys.size() - 1), FirebaseDatabase.find(value, keys));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in the order of the query that produced this snapshot (by key otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
