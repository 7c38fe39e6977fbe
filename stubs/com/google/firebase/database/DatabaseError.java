// Small working replacement for Firebase Realtime Database, which no registry here serves: the
// tree is the JSON file that the system property "firebase.database.file" names.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    /**
     * Public here with only a message, unlike the real DatabaseError, which offers getCode() and
     * toException().
     */
    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
