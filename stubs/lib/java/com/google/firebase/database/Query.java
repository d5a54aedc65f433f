// Stand-in for the Firebase Realtime Database SDK's Query: a path in the in-memory tree, optionally cut to its last children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    final List<String> path;
    final Integer limit;

    Query(List<String> path, Integer limit) {
        this.path = Collections.unmodifiableList(path);
        this.limit = limit;
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String segment : path.split("/"))
            if (!segment.isEmpty())
                out.add(segment);
        return out;
    }

    DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * A limit of zero or less is kept here as given, unlike Firebase, which throws
     * IllegalArgumentException for it.
     */
    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.listen(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.listen(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.unlisten(listener);
    }
}
