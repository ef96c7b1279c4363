/*
 * Accumulates counters for flip-finder runs and reports them with latency percentiles. record adds
 * one run's evaluated and accepted counts, tallies accepted flips by valuation source, and keeps
 * the newest 512 analysis times. snapshot sorts those times to compute p50 through p99 and the
 * worst case in milliseconds. All methods are synchronized, and reset clears every counter
 * together.
 */
package dev.elbelia.independent;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FinderTelemetry {
    private static final int LATENCY_WINDOW = 512;
    private final ArrayDeque<Long> latencyNanos = new ArrayDeque<>();
    private final Map<String, Long> acceptedBySource = new LinkedHashMap<>();
    private long evaluated;
    private long accepted;
    private long repeatedBlocks;
    private long priceRefreshes;
    private long agreementAccepted;

    public synchronized void record(IndependentFlipFinder.Result result) {
        evaluated += result.evaluatedAuctions();
        accepted += result.opportunities().size();
        result.opportunities().forEach(flip -> {
            acceptedBySource.merge(flip.valuationSource(), 1L, Long::sum);
            // Agreement is detected by a phrase in the flip's message text, so this count depends
            // on that exact wording.
            if (flip.message().contains("two-finder agreement")) agreementAccepted++;
        });
        latencyNanos.addLast(result.analysisNanos());
        while (latencyNanos.size() > LATENCY_WINDOW) latencyNanos.removeFirst();
    }

    public synchronized void repeatedBlock() { repeatedBlocks++; }
    public synchronized void priceRefresh() { priceRefreshes++; }

    public synchronized void reset() {
        evaluated = accepted = repeatedBlocks = priceRefreshes = agreementAccepted = 0L;
        latencyNanos.clear();
        acceptedBySource.clear();
    }

    public synchronized Snapshot snapshot(int trackedRepeatedKeys) {
        long[] sorted = latencyNanos.stream().mapToLong(Long::longValue).sorted().toArray();
        // trackedRepeatedKeys is passed in by the caller and is not tracked here.
        return new Snapshot(evaluated, accepted, repeatedBlocks, priceRefreshes,
                agreementAccepted, trackedRepeatedKeys,
                percentile(sorted, 0.50) / 1_000_000.0,
                percentile(sorted, 0.90) / 1_000_000.0,
                percentile(sorted, 0.95) / 1_000_000.0,
                percentile(sorted, 0.99) / 1_000_000.0,
                (sorted.length == 0 ? 0 : sorted[sorted.length - 1]) / 1_000_000.0,
                Map.copyOf(acceptedBySource));
    }

    private static long percentile(long[] sorted, double percentile) {
        if (sorted.length == 0) return 0;
        // Nearest rank by floor: with 10 samples, p95 uses index floor(9 * 0.95) = 8, the second
        // largest; an empty window reports 0.
        return sorted[Math.clamp((int) Math.floor((sorted.length - 1) * percentile), 0, sorted.length - 1)];
    }

    public record Snapshot(long evaluated, long accepted, long repeatedBlocks, long priceRefreshes,
                           long agreementAccepted, int trackedRepeatedKeys,
                           double p50Millis, double p90Millis, double p95Millis, double p99Millis,
                           double worstMillis, Map<String, Long> acceptedBySource) {}
}
