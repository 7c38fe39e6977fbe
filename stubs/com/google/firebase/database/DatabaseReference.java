// Small working replacement for Firebase Realtime Database, which no registry here serves: the
// tree is the JSON file that the system property "firebase.database.file" names.
// A value listener gets the node's snapshot once, on the main looper. With no file named or found
// it gets no answer, as from a server out of reach; unreadable JSON cancels it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        String fileName = System.getProperty("firebase.database.file");
        // Returns without ever calling the listener, so nothing happens until the caller gives up
        // by itself.
        if (fileName == null || !new File(fileName).isFile()) {
            return listener;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            // The file is read on the calling thread at the time of the call, so later edits reach
            // no listener, where the real database would call again on every change.
            String json = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
            Object node = new JSONTokener(json).nextValue();
            for (String key : path) {
                // Stepping through a leaf or a missing key leaves null; for example, the path
                // update/x on {"update":5} gives a snapshot whose getValue is null.
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
            DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
            mainHandler.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException e) {
            mainHandler.post(() -> listener.onCancelled(new DatabaseError(e.getMessage())));
        }
        return listener;
    }
}
