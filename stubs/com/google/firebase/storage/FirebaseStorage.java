// Stand-in for Firebase Storage: files kept in a local folder instead of a storage bucket.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Collections;

/**
 * Files live under the folder named by the system property "ees.storage.dir", or else under
 * "ees-storage" in java.io.tmpdir. The property is read at every operation.
 */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(Collections.<String>emptyList());
    }

    static File rootFolder() {
        String folder = System.getProperty("ees.storage.dir");
        if (folder == null || folder.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "ees-storage");
        }
        return new File(folder);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
