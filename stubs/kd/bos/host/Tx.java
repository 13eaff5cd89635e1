// Stands in for the host platform: transactions of the store. Each frame remembers the store at its start. An operation's frame
// rolls back to that state on failure (calling the commit listeners added in it); on success its listeners join
// the enclosing frame. A new transaction's frame (TX.requiresNew) on close writes its work into every enclosing
// frame's start state, so that work survives their rollback.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Tx {
    private static final Log LOG = LogFactory.getLog(Tx.class);
    private static final Deque<Frame> STACK = new ArrayDeque<>();
    private static final List<Runnable> LATER = new ArrayList<>();

    public static final class Frame {
        final Store.Snapshot start = Store.snapshot();
        final List<CommitListener> listeners = new ArrayList<>();
        final boolean independent;

        Frame(boolean independent) {
            this.independent = independent;
        }
    }

    private Tx() {
    }

    public static void reset() {
        STACK.clear();
        LATER.clear();
    }

    public static Frame begin(boolean independent) {
        Frame f = new Frame(independent);
        STACK.push(f);
        return f;
    }

    public static void addListener(CommitListener listener) {
        if (!STACK.isEmpty()) {
            STACK.peek().listeners.add(listener);
        }
    }

    public static void commit(Frame f) {
        if (!STACK.remove(f)) {
            return;
        }
        if (f.independent) {
            keep(f.start, Store.snapshot());
        } else if (!STACK.isEmpty()) {
            STACK.peek().listeners.addAll(f.listeners);
        }
    }

    /** Restores the store to the frame's start, then calls its listeners' onRollbacked. */
    public static void rollback(Frame f) {
        STACK.remove(f);
        Store.restore(f.start);
        for (CommitListener l : f.listeners) {
            try {
                l.onRollbacked();
            } catch (RuntimeException e) {
                LOG.error("onRollbacked failed", e);
            }
        }
    }

    /** Writes the changes from before to now into the start state of every open frame. */
    private static void keep(Store.Snapshot before, Store.Snapshot now) {
        Set<String> tables = new java.util.LinkedHashSet<>(before.tables().keySet());
        tables.addAll(now.tables().keySet());
        Set<Store.Link> oldLinks = Collections.newSetFromMap(new IdentityHashMap<>());
        oldLinks.addAll(before.links());
        for (Frame g : STACK) {
            for (String t : tables) {
                Map<Long, Map<String, Object>> b = before.tables().getOrDefault(t, Map.of());
                Map<Long, Map<String, Object>> n = now.tables().getOrDefault(t, Map.of());
                Map<Long, Map<String, Object>> target = g.start.tables().computeIfAbsent(t, k -> new LinkedHashMap<>());
                n.forEach((id, row) -> {
                    if (b.get(id) != row) {
                        target.put(id, row);
                    }
                });
                b.keySet().stream().filter(id -> !n.containsKey(id)).forEach(target::remove);
            }
            now.links().stream().filter(l -> !oldLinks.contains(l)).forEach(g.start.links()::add);
        }
    }

    /** Runs the task now, or after the outermost operation when a transaction is open. */
    public static void later(String name, Runnable task) {
        LATER.add(task);
        runLater();
    }

    public static void runLater() {
        while (STACK.isEmpty() && !LATER.isEmpty()) {
            try {
                LATER.remove(0).run();
            } catch (RuntimeException e) {
                LOG.error("background task failed", e);
            }
        }
    }
}
