// Stand-in for Firebase Realtime Database: an error passed to onCancelled or a CompletionListener.
package com.google.firebase.database;

/**
 * The in-memory database never fails, so it never creates one; fromException exists so that
 * onCancelled paths can still be driven by hand.
 */
public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable cause) {
        return new DatabaseError(String.valueOf(cause.getMessage()));
    }

    public DatabaseException toException() {
        return new DatabaseException("Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
