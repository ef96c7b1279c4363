/*
 * Holds a capacity-bounded event log: add appends and drops the oldest entries past the cap,
 * recent returns newest first, and both lock the instance so any thread may call them.
 */
package dev.elbelia.diagnostics;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;

/** Bounded engine activity log; each entry keeps its level, component and latency. */
public final class EngineEventLog {
    public enum Level { INFO, WARN, ERROR }

    public record Event(Instant at, Level level, String component, String message, long latencyMillis) {}

    private final int capacity;
    private final ArrayDeque<Event> events = new ArrayDeque<>();

    public EngineEventLog(int capacity) {
        // Out-of-range sizes are pulled into range, so 5 becomes 20 and 5000 becomes 2000.
        this.capacity = Math.clamp(capacity, 20, 2000);
    }

    public synchronized void add(Level level, String component, String message, long latencyMillis) {
        events.addLast(new Event(Instant.now(), level, safe(component), safe(message), Math.max(-1, latencyMillis)));
        while (events.size() > capacity) events.removeFirst();
    }

    public synchronized List<Event> recent(int limit) {
        // A limit of 0 still returns one event, and the list is built while the lock is held.
        return events.reversed().stream().limit(Math.clamp(limit, 1, capacity)).toList();
    }

    private static String safe(String value) {
        // Null becomes an empty string, and line breaks become spaces so each entry stays on one
        // line.
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').strip();
    }
}
