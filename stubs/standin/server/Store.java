// Stand-in for the SDK backends: the stand-in server's in-memory store, shared by all handler classes.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named tables (key -> record) and named logs (append-only lists), kept in memory for the server's life.
 * Handler classes pick their own names, prefixed by their part ("gamekit.accounts", "javasdk.orders", ...).
 * Tests read the same store through {@link StandInServer#store()}.
 */
public final class Store {
    private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> logs = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();
    /** Signs the server's tokens ({@link Jwt}). */
    public final Jwt jwt = new Jwt();

    /** The table of that name (created empty on first use); thread-safe. */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> table(String name) {
        return (Map<String, V>) (Map<String, ?>) tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** Appends to the log of that name. */
    public void append(String log, Object entry) {
        logs.computeIfAbsent(log, k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
    }

    /** A copy of the log of that name (empty when none). */
    @SuppressWarnings("unchecked")
    public <V> List<V> log(String log) {
        List<Object> l = logs.get(log);
        if (l == null) return new ArrayList<>();
        synchronized (l) {
            return new ArrayList<>((List<V>) (List<?>) l);
        }
    }

    /** 1, 2, 3... per sequence name. */
    public long nextId(String sequence) {
        return sequences.computeIfAbsent(sequence, k -> new AtomicLong()).incrementAndGet();
    }
}
