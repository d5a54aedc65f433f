// Stand-in for the Firebase Realtime Database SDK's DataSnapshot: a copy of one node of the in-memory tree.
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final JsonElement value;

    DataSnapshot(DatabaseReference ref, JsonElement value) {
        this.ref = ref;
        this.value = value;
    }

    /** The stored fields mapped onto a new object of that class; null when the node does not exist. */
    public <T> T getValue(Class<T> valueType) {
        // Gson sets fields directly; the SDK would call setters.
        return value == null ? null : MemoryTree.GSON.fromJson(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : MemoryTree.children(value).entrySet())
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return list;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
