// Stand-in for Firebase Storage: a path in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Files are written at once; every task completes later on the main thread, and fails with the
 * I/O error when a file cannot be read, written or found.
 */
public class StorageReference {

    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> joined = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                joined.add(key);
            }
        }
        return new StorageReference(Collections.unmodifiableList(joined));
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            File target = targetFile();
            Files.write(target.toPath(), bytes);
            succeed(source, new UploadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            fail(source, e);
        }
        return new UploadTask(source.getTask());
    }

    /** Copies a local file (file: URI or plain path) into storage. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            // Only file: URIs and plain paths are accepted here, while the Firebase SDK also
            // uploads content: URIs by reading them through the content resolver.
            if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                throw new IOException("Only file: URIs can be uploaded: " + uri);
            }
            File from = new File(uri.getPath());
            if (!from.isFile()) {
                throw new FileNotFoundException("No file to upload: " + from);
            }
            Files.copy(from.toPath(), targetFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            succeed(source, new UploadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            fail(source, e);
        }
        return new UploadTask(source.getTask());
    }

    /** The same upload; the metadata is not kept, since nothing reads it back. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return putFile(uri);
    }

    /** A file: URI of the stored copy; fails if nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = storedFile();
        if (file.isFile()) {
            succeed(source, Uri.fromFile(file));
        } else {
            fail(source, new FileNotFoundException("Nothing stored at " + this));
        }
        return source.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        File file = storedFile();
        if (file.isFile() && file.delete()) {
            succeed(source, null);
        } else {
            // A failed task carries a FileNotFoundException or other IOException here, where the
            // Firebase SDK reports a StorageException.
            fail(source, new FileNotFoundException("Nothing stored at " + this));
        }
        return source.getTask();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    private File storedFile() {
        File file = FirebaseStorage.rootFolder().getAbsoluteFile();
        for (String key : path) {
            file = new File(file, key);
        }
        return file;
    }

    private File targetFile() throws IOException {
        if (path.isEmpty()) {
            throw new IOException("Cannot store a file at the root");
        }
        File target = storedFile();
        Files.createDirectories(target.getParentFile().toPath());
        return target;
    }

    private static <T> void succeed(final TaskCompletionSource<T> source, final T result) {
        FirebaseStorage.post(() -> source.setResult(result));
    }

    private static <T> void fail(final TaskCompletionSource<T> source, final Exception error) {
        FirebaseStorage.post(() -> source.setException(error));
    }
}
