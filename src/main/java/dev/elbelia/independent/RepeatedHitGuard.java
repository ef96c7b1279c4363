/*
 * Tracks recent hits for each stripped key in a ten-minute window, with at most 32 hits per key
 * and 4096 keys. assess only reads the number of prior hits and never records, so callers record
 * separately, and a hit counts only for later calls. With fewer than two prior hits nothing is
 * restricted. From two on, a falling buy ceiling and growing penalties apply, and from three a
 * price refresh is requested. Every public method except clear first drops expired hits.
 */
package dev.elbelia.independent;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Tracks repeated hits per key and tightens the allowed buy price for repeats. */
public final class RepeatedHitGuard {
    private static final long WINDOW_MILLIS = Duration.ofMinutes(10).toMillis();
    private static final int MAX_KEYS = 4096;
    private static final int MAX_HITS_PER_KEY = 32;
    /**
     * Each deque holds hits oldest first, which prune and evictOldest depend on; this holds while
     * record gets non-decreasing times.
     */
    private final Map<String, ArrayDeque<Hit>> hits = new HashMap<>();

    public record Assessment(
            int priorHits,
            long buyCeiling,
            int confidencePenalty,
            int riskPenalty,
            boolean refreshPriceBucket,
            boolean allowed) {}

    private record Hit(long at, long buyPrice, long targetPrice) {}

    public synchronized Assessment assess(
            String key, long buyPrice, long targetPrice, Instant now) {
        // A null key becomes empty, which record never stores, so it always reports zero prior
        // hits.
        String normalized = safe(key);
        long at = now.toEpochMilli();
        prune(at);
        ArrayDeque<Hit> bucket = hits.get(normalized);
        int prior = bucket == null ? 0 : bucket.size();
        if (prior < 2) {
            // Long.MAX_VALUE means no ceiling.
            return new Assessment(prior, Long.MAX_VALUE, 0, 0, false, true);
        }
        // Lower the ceiling slightly with each repeat and request a price refresh from the third hit on.
        double repetition = Math.pow(1.025, Math.min(12, prior - 1));
        // Targets under one million start from 90% of the target, larger ones from 94%.
        double baseFraction = targetPrice < 1_000_000L ? 0.90 : 0.94;
        // Example: prior 3 and target 2,000,000 give 1.025^2 = 1.050625 and floor(1,880,000 /
        // 1.050625) = 1,789,411. The exponent stops growing from prior 13 on.
        long ceiling = Math.max(0L, (long) Math.floor(targetPrice * baseFraction / repetition));
        // Example: prior 3 gives confidence penalty 6 and risk penalty 8; both reach their caps at
        // prior 9.
        int confidencePenalty = Math.min(24, (prior - 1) * 3);
        int riskPenalty = Math.min(30, (prior - 1) * 4);
        // The buy is allowed only when its price does not exceed the ceiling.
        return new Assessment(
                prior,
                ceiling,
                confidencePenalty,
                riskPenalty,
                prior >= 3,
                buyPrice <= ceiling);
    }

    public synchronized void record(String key, long buyPrice, long targetPrice, Instant now) {
        String normalized = safe(key);
        if (normalized.isBlank()) {
            return;
        }
        prune(now.toEpochMilli());
        // Eviction happens only when a new key would exceed the cap, and only after expired keys
        // are pruned.
        if (hits.size() >= MAX_KEYS && !hits.containsKey(normalized)) {
            evictOldest();
        }
        ArrayDeque<Hit> bucket = hits.computeIfAbsent(normalized, ignored -> new ArrayDeque<>());
        bucket.addLast(new Hit(now.toEpochMilli(), buyPrice, targetPrice));
        // Keeps the newest 32 hits, so prior never exceeds 32.
        while (bucket.size() > MAX_HITS_PER_KEY) {
            bucket.removeFirst();
        }
    }

    public synchronized int trackedKeys() {
        // Uses the wall clock rather than a caller-supplied time.
        prune(System.currentTimeMillis());
        return hits.size();
    }

    public synchronized int hitCount(String key, Instant now) {
        prune(now.toEpochMilli());
        ArrayDeque<Hit> bucket = hits.get(safe(key));
        return bucket == null ? 0 : bucket.size();
    }

    public synchronized void clear(String key) {
        hits.remove(safe(key));
    }

    private void prune(long now) {
        // A hit exactly ten minutes old counts as expired, because the check uses <=.
        long cutoff = now - WINDOW_MILLIS;
        hits.values()
                .forEach(
                        bucket -> {
                            while (!bucket.isEmpty() && bucket.getFirst().at() <= cutoff) {
                                bucket.removeFirst();
                            }
                        });
        // Removes emptied keys so trackedKeys counts only keys with live hits.
        hits.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Removes the key whose oldest remaining hit is earliest.
     */
    private void evictOldest() {
        String oldestKey = null;
        long oldestAt = Long.MAX_VALUE;
        for (Map.Entry<String, ArrayDeque<Hit>> entry : hits.entrySet()) {
            if (!entry.getValue().isEmpty() && entry.getValue().getFirst().at() < oldestAt) {
                oldestAt = entry.getValue().getFirst().at();
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            hits.remove(oldestKey);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.strip();
    }
}
