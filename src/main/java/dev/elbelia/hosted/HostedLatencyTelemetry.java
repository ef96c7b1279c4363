package dev.elbelia.hosted;

import java.util.ArrayDeque;
import java.util.Deque;

/** Receive-to-actionable times of hosted flips: from the frame's arrival to the inbox's decision. */
public final class HostedLatencyTelemetry {
    private static final int SAMPLES = 512;

    public record Distribution(double p50Ms, double p95Ms, double p99Ms) {}

    public record Snapshot(Distribution receiveToActionable) {}

    private final Deque<Double> receiveToActionable = new ArrayDeque<>();

    /**
     * Keeps only the newest 512 samples. The oldest falls out first, so the percentiles follow
     * recent traffic.
     */
    public synchronized void record(double millis) {
        receiveToActionable.addLast(millis);
        while (receiveToActionable.size() > SAMPLES) receiveToActionable.removeFirst();
    }

    /** Nearest-rank percentiles over the last 512 samples; all 0 before the first. */
    public synchronized Snapshot snapshot() {
        double[] sorted = receiveToActionable.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return new Snapshot(new Distribution(percentile(sorted, 0.50), percentile(sorted, 0.95), percentile(sorted, 0.99)));
    }

    private static double percentile(double[] sorted, double p) {
        // Nearest rank: with 512 samples, p95 is index ceil(0.95 × 512) - 1 = ceil(486.4) - 1 =
        // 486. With a single sample, every percentile is that sample.
        return sorted.length == 0 ? 0.0D : sorted[Math.max(0, (int) Math.ceil(p * sorted.length) - 1)];
    }
}
