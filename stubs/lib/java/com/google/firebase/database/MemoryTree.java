// Stand-in for the Firebase Realtime Database server: the whole tree lives in this process's memory.
// Writes are applied at once; listeners are told on the main looper, as the SDK does, what their
// view holds when the callback runs.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class MemoryTree {
    static final Gson GSON = new Gson();
    private static final JsonObject ROOT = new JsonObject();
    private static final List<Listening> LISTENINGS = new ArrayList<>();

    private MemoryTree() {
    }

    /** One attached listener and the view it was last told about. */
    private static final class Listening {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        JsonElement last;
        boolean told, detached;

        Listening(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /** Compares what the query sees now with what the listener was last told, and tells it the difference. */
        void deliver() {
            List<Runnable> calls = new ArrayList<>();
            synchronized (MemoryTree.class) {
                if (detached)
                    return;
                JsonElement now = view(query);
                if (valueListener != null) {
                    if (!told || !Objects.equals(last, now)) {
                        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), now);
                        calls.add(new Runnable() {
                            @Override
                            public void run() {
                                valueListener.onDataChange(snapshot);
                            }
                        });
                    }
                } else {
                    Map<String, JsonElement> before = children(last);
                    Map<String, JsonElement> after = children(now);
                    for (Map.Entry<String, JsonElement> e : before.entrySet()) {
                        if (!after.containsKey(e.getKey())) {
                            final DataSnapshot snapshot = new DataSnapshot(query.getRef().child(e.getKey()), e.getValue());
                            calls.add(new Runnable() {
                                @Override
                                public void run() {
                                    childListener.onChildRemoved(snapshot);
                                }
                            });
                        }
                    }
                    String previous = null;
                    for (Map.Entry<String, JsonElement> e : after.entrySet()) {
                        JsonElement old = before.get(e.getKey());
                        if (old == null || !old.equals(e.getValue())) {
                            final boolean added = old == null;
                            final String previousKey = previous;
                            final DataSnapshot snapshot = new DataSnapshot(query.getRef().child(e.getKey()), e.getValue());
                            calls.add(new Runnable() {
                                @Override
                                public void run() {
                                    if (added)
                                        childListener.onChildAdded(snapshot, previousKey);
                                    else
                                        childListener.onChildChanged(snapshot, previousKey);
                                }
                            });
                        }
                        previous = e.getKey();
                    }
                }
                last = now;
                told = true;
            }
            for (Runnable call : calls)
                call.run();
        }

        void schedule() {
            post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Children of a node in key order (push keys sort by time). */
    static TreeMap<String, JsonElement> children(JsonElement node) {
        // Keys sort as plain strings here, whereas the database sorts keys that parse as 32-bit
        // integers first and by number. For example, "10" comes before "9" here but after it
        // there.
        TreeMap<String, JsonElement> map = new TreeMap<>();
        // A list written here stays a JSON array and yields no children, whereas the database
        // stores a list as a node with keys 0, 1, 2 and so on.
        if (node != null && node.isJsonObject())
            for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet())
                map.put(e.getKey(), e.getValue());
        return map;
    }

    /** A copy of what the query sees now: the node at its path, cut to its last children if limited. */
    static synchronized JsonElement view(Query query) {
        JsonElement node = ROOT;
        for (String segment : query.path) {
            node = node.isJsonObject() ? node.getAsJsonObject().get(segment) : null;
            if (node == null)
                return null;
        }
        if (query.limit != null && node.isJsonObject()) {
            TreeMap<String, JsonElement> all = children(node);
            while (all.size() > query.limit)
                all.pollFirstEntry();
            JsonObject cut = new JsonObject();
            for (Map.Entry<String, JsonElement> e : all.entrySet())
                cut.add(e.getKey(), e.getValue());
            node = cut;
        }
        return node.deepCopy();
    }

    /**
     * onCancelled is never called here; the SDK calls it when the server refuses a listener, for
     * example by a security rule.
     */
    static synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Listening listening = new Listening(query, valueListener, childListener);
        if (!once)
            LISTENINGS.add(listening);
        listening.schedule();
    }

    /** Detaches a listener wherever it was added: it is told nothing more, not even a change already posted. */
    static synchronized void unlisten(Object listener) {
        for (Listening listening : LISTENINGS)
            if (listening.valueListener == listener || listening.childListener == listener)
                listening.detached = true;
        LISTENINGS.removeIf(listening -> listening.detached);
    }

    /** Sets (or, for null, removes) the value at path, then tells every listener whose view it touches. */
    static synchronized void write(List<String> path, Object value) {
        // Gson serializes the object's fields, private ones included, where the SDK maps public
        // getters and fields.
        JsonElement tree = value == null ? null : GSON.toJsonTree(value);
        if (tree != null && (tree.isJsonNull() || tree.isJsonObject() && tree.getAsJsonObject().size() == 0))
            tree = null;
        List<JsonObject> chain = new ArrayList<>();
        JsonObject parent = ROOT;
        chain.add(parent);
        for (int i = 0; i < path.size() - 1 && parent != null; i++) {
            JsonElement next = parent.get(path.get(i));
            if (next == null || !next.isJsonObject()) {
                if (tree == null) {
                    parent = null;
                    break;
                }
                next = new JsonObject();
                parent.add(path.get(i), next);
            }
            parent = next.getAsJsonObject();
            chain.add(parent);
        }
        if (parent != null) {
            String key = path.get(path.size() - 1);
            if (tree != null) {
                parent.add(key, tree);
            } else {
                parent.remove(key);
                // a node left with no children no longer exists
                for (int j = chain.size() - 1; j > 0 && chain.get(j).size() == 0; j--)
                    chain.get(j - 1).remove(path.get(j - 1));
            }
        }
        for (Listening listening : LISTENINGS)
            if (overlaps(listening.query.path, path))
                listening.schedule();
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }
}
