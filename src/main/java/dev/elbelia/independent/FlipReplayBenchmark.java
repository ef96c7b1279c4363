/*
 * Replays recorded auction batches through a flip finder and measures throughput, latency, memory
 * and precision. The finder is first primed with a full analyze of the initial market. Then each
 * batch goes through analyzePageZero with a clock one second later per batch. Any flip whose
 * auction id is not in the expected set counts as a false positive.
 */
package dev.elbelia.independent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FlipReplayBenchmark {
    private FlipReplayBenchmark() {}

    public record Report(long auctions, long flips, double falsePositivePercent,
                         double auctionsPerSecond, double p50Millis, double p95Millis,
                         double p99Millis, long memoryDeltaBytes,
                         double saleCacheHitPercent) {}

    public static Report run(IndependentFlipFinder finder,
                             MarketSaleHistory history,
                             List<HypixelAuction> initialMarket,
                             List<List<HypixelAuction>> batches,
                             Set<String> expectedFlipIds,
                             Instant start) {
        // Priming runs before memory and timing are sampled, so its cost is left out of the
        // report.
        finder.analyze(initialMarket, start.toEpochMilli(), start);
        long memoryBefore = usedMemory();
        long started = System.nanoTime();
        long auctions = 0, flips = 0, falsePositives = 0;
        List<Long> latencies = new ArrayList<>();
        Set<String> expected = new HashSet<>(expectedFlipIds);
        for (int i = 0; i < batches.size(); i++) {
            List<HypixelAuction> batch = batches.get(i);
            auctions += batch.size();
            // Batch i runs at start + (i + 1) seconds: the first batch at +1 s, the third at +3 s.
            IndependentFlipFinder.Result result = finder.analyzePageZero(batch, start.plusMillis(1_000L * (i + 1L)));
            latencies.add(result.analysisNanos());
            flips += result.opportunities().size();
            falsePositives += result.opportunities().stream()
                    .filter(opportunity -> !expected.contains(opportunity.auctionId()))
                    .count();
        }
        // Floored at 1 ns so the throughput division never divides by zero.
        long elapsed = Math.max(1L, System.nanoTime() - started);
        long memoryAfter = usedMemory();
        long[] sorted = latencies.stream().mapToLong(Long::longValue).sorted().toArray();
        // The false-positive rate is a share of reported flips and is 0 when there are none; 2
        // unexpected out of 8 flips gives 25%.
        return new Report(auctions, flips,
                flips == 0 ? 0.0 : falsePositives * 100.0 / flips,
                auctions * 1_000_000_000.0 / elapsed,
                percentile(sorted, .50) / 1_000_000.0,
                percentile(sorted, .95) / 1_000_000.0,
                percentile(sorted, .99) / 1_000_000.0,
                Math.max(0, memoryAfter - memoryBefore),
                history.cacheStats().hitPercent());
    }

    private static long usedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static long percentile(long[] sorted, double p) {
        // Uses the same floor-index rule as FinderTelemetry; with 20 batches, p99 is index
        // floor(19 * 0.99) = 18.
        if (sorted.length == 0) return 0L;
        return sorted[Math.clamp((int) Math.floor((sorted.length - 1) * p), 0, sorted.length - 1)];
    }
}
