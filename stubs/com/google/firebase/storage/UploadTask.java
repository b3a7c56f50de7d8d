// Stand-in for Firebase Storage: the task of one upload, backed by a TaskCompletionSource task.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Task's abstract members and continueWithTask, the one other that is called, pass to the inner
 * task; listener registrations return this upload task.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The result of a finished upload. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    /**
     * Only completion state and listeners are passed on; unlike the Firebase SDK's UploadTask,
     * there is no progress listener, pause or cancel, and a TaskSnapshot holds no byte counts or
     * metadata.
     */
    private final Task<TaskSnapshot> inner;

    UploadTask(Task<TaskSnapshot> inner) {
        this.inner = inner;
    }

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return inner.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return inner.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return inner.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        inner.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        inner.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        inner.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        inner.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return inner.continueWithTask(continuation);
    }
}
