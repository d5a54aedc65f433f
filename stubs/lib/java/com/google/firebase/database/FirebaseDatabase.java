// Stand-in for the Firebase Realtime Database SDK entry point: one in-memory tree per process (MemoryTree).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    /**
     * Needs no initialized FirebaseApp here, unlike the SDK.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.split(Collections.<String>emptyList(), path));
    }
}
