// Small working replacement for Firebase Realtime Database, which no registry here serves: the
// tree is the JSON file that the system property "firebase.database.file" names.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    public static FirebaseDatabase getInstance() {
        // New instance per call; Firebase reuses one.
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}
