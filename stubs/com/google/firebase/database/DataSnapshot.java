// Small working replacement for Firebase Realtime Database, which no registry here serves: the
// tree is the JSON file that the system property "firebase.database.file" names.
// Children come in key order; an object's value is a Map, a leaf's its JSON value.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return toValue(node);
    }

    public boolean hasChildren() {
        return node instanceof JSONObject && ((JSONObject) node).length() > 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            // Plain string order, unlike Firebase, which sorts integer-like keys numerically
            // first: for keys 10 and 9, this stub gives 10 before 9, while Firebase gives 9 then
            // 10.
            TreeSet<String> keys = new TreeSet<>();
            ((JSONObject) node).keys().forEachRemaining(keys::add);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, ((JSONObject) node).opt(childKey)));
            }
        }
        return children;
    }

    private static Object toValue(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (DataSnapshot child : new DataSnapshot(null, json).getChildren()) {
                map.put(child.key, child.getValue());
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toValue(((JSONArray) json).opt(i)));
            }
            return list;
        }
        // Leaves keep org.json's own types, so 5 comes back as an Integer where Firebase gives a
        // Long.
        return json == JSONObject.NULL ? null : json;
    }
}
