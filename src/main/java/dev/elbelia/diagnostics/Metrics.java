/*
 * Holds shared atomic counters that callers update directly, and reads them into an immutable
 * Snapshot with a derived average latency.
 */
package dev.elbelia.diagnostics;

import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe diagnostic counters. */
public final class Metrics {
    public final AtomicLong requests = new AtomicLong();
    public final AtomicLong cacheHits = new AtomicLong();
    public final AtomicLong cacheMisses = new AtomicLong();
    public final AtomicLong deduplicated = new AtomicLong();
    public final AtomicLong rateLimited = new AtomicLong();
    public final AtomicLong totalLatencyMillis = new AtomicLong();

    /**
     * Each counter is read on its own, so a snapshot taken during updates may mix values from
     * slightly different moments.
     */
    public Snapshot snapshot(int queue, int cacheSize) {
        long total = requests.get();
        return new Snapshot(total, cacheHits.get(), cacheMisses.get(), deduplicated.get(), rateLimited.get(),
                total == 0 ? 0 : totalLatencyMillis.get() / total, queue, cacheSize);
    }

    public record Snapshot(long requests, long hits, long misses, long deduplicated, long rateLimited,
                           long averageLatencyMillis, int queueLength, int memoryCacheSize) {}
}
