// Stand-in for Firebase Realtime Database: thrown for values that cannot be stored or converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
