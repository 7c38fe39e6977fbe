// Small working replacement for Firebase Realtime Database, which no registry here serves: the
// tree is the JSON file that the system property "firebase.database.file" names.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
