// Stand-in for Firebase Realtime Database: a location in the in-memory tree that can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes change the tree at once (later reads see them); the returned task, the completion
 * listener and the listeners' events all run later on the main thread.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(concat(path, splitPath(pathString)));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        String key = FirebaseDatabase.getInstance().nextPushKey();
        return new DatabaseReference(concat(path, Collections.singletonList(key)));
    }

    /** The last key of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores a copy of the value; null removes the location. */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        changes.put(path, ValueMapper.toTree(value));
        FirebaseDatabase.getInstance().write(changes);
        return completedLater();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each entry (keys may be paths relative to this location); a null value removes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(concat(path, splitPath(entry.getKey())), ValueMapper.toTree(entry.getValue()));
        }
        FirebaseDatabase.getInstance().write(changes);
        return completedLater();
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        if (listener != null) {
            FirebaseDatabase.post(() -> listener.onComplete(null, this));
        }
    }

    private static Task<Void> completedLater() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> source.setResult(null));
        return source.getTask();
    }
}
