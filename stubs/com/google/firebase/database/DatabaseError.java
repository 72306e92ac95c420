// Stands in for Firebase Realtime Database's DatabaseError. The in-process tree never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
