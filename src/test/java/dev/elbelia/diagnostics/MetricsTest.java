/*
 * Checks Metrics snapshots: with no requests the average latency is 0, not a division by zero, and
 * 1000 ms over 4 requests gives 250.
 */
package dev.elbelia.diagnostics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricsTest {
    @Test
    void snapshotAveragesLatencyOverRequests() {
        Metrics metrics = new Metrics();
        assertEquals(0, metrics.snapshot(0, 0).averageLatencyMillis());
        metrics.requests.addAndGet(4);
        metrics.totalLatencyMillis.addAndGet(1000);
        metrics.cacheHits.incrementAndGet();
        // The second argument comes back as memoryCacheSize.
        Metrics.Snapshot snapshot = metrics.snapshot(3, 7);
        assertEquals(250, snapshot.averageLatencyMillis());
        assertEquals(1, snapshot.hits());
        assertEquals(7, snapshot.memoryCacheSize());
    }
}
