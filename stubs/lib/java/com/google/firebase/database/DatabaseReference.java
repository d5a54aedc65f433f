// Stand-in for the Firebase Realtime Database SDK's DatabaseReference: reads and writes one node of the in-memory tree.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DatabaseReference extends Query {
    // ASCII order, so that keys compare as the numbers they encode
    private static final String DIGITS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastTime;
    private static int sequence;

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(split(path, pathString));
    }

    /** A child with a new key: 8 digits of time, 4 of a sequence within the same millisecond, 8 random. */
    public DatabaseReference push() {
        // SDK push IDs also take 8 time characters, but then 12 random ones incremented within a
        // millisecond; this stub uses a 4-character sequence plus 8 random.
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = Math.max(System.currentTimeMillis(), lastTime);
            sequence = now == lastTime ? sequence + 1 : 0;
            lastTime = now;
            append(key, now, 8);
            append(key, sequence, 4);
        }
        append(key, RANDOM.nextLong() & Long.MAX_VALUE, 8);
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key.toString());
        return new DatabaseReference(childPath);
    }

    private static void append(StringBuilder out, long value, int digits) {
        char[] chars = new char[digits];
        for (int i = digits - 1; i >= 0; i--) {
            chars[i] = DIGITS.charAt((int) (value % 64));
            value /= 64;
        }
        out.append(chars);
    }

    /**
     * In this stub nothing is returned, where the SDK returns a Task.
     */
    public void setValue(Object value) {
        MemoryTree.write(path, value);
    }

    public void setValue(Object value, final CompletionListener listener) {
        MemoryTree.write(path, value);
        MemoryTree.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public void removeValue() {
        MemoryTree.write(path, null);
    }
}
