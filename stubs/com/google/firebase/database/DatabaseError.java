/* Stand-in for Firebase Realtime Database's DatabaseError (not served by any registry). The
 * in-memory database never fails, so nothing hands one out; listeners only name the type. */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
