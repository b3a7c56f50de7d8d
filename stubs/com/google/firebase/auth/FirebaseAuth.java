// Stand-in for Firebase Authentication: email/password accounts kept in memory for the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Emails are matched exactly. The signed-in user changes at once; the returned task completes
 * later on the main thread, failing with an IllegalArgumentException (missing email or password,
 * unknown email, wrong password) or an IllegalStateException (email already registered).
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Registers the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isBlank(email) || isBlank(password)) {
            return failLater(new IllegalArgumentException("Email and password are required"));
        }
        if (users.containsKey(email)) {
            return failLater(new IllegalStateException("An account already exists for " + email));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email);
        passwords.put(email, password);
        users.put(email, user);
        return signInLater(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (isBlank(email) || isBlank(password)) {
            return failLater(new IllegalArgumentException("Email and password are required"));
        }
        if (!users.containsKey(email)) {
            return failLater(new IllegalArgumentException("No account for " + email));
        }
        if (!passwords.get(email).equals(password)) {
            return failLater(new IllegalArgumentException("Wrong password for " + email));
        }
        return signInLater(users.get(email));
    }

    private Task<AuthResult> signInLater(final FirebaseUser user) {
        currentUser = user;
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final AuthResult result = () -> user;
        post(() -> source.setResult(result));
        return source.getTask();
    }

    private static Task<AuthResult> failLater(final Exception error) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(() -> source.setException(error));
        return source.getTask();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
