/*
 * Decides whether a failed HTTP fetch may be retried, how long to wait before the retry, and how
 * long one attempt may run. A shared counter caps how many retries can be spent: consumeRetry
 * takes one unit, resetBudget restores the full 32, and exhausted counts every refusal made once
 * the counter is empty. Status errors are found anywhere in the cause chain, so a wrapped
 * HttpStatusException still drives both the retry decision and the server-supplied delay.
 */
package dev.elbelia.independent;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

final class AdaptiveRetryPolicy {
    /**
     * Attempts are numbered from zero, so only attempt 0 can be retried: 0 + 1 < 2 passes, while 1
     * + 1 >= 2 fails.
     */
    static final int MAX_ATTEMPTS = 2;
    static final int RETRY_BUDGET_PER_SNAPSHOT = 32;
    private static final long MAX_DELAY_MILLIS = 4_000L;
    private final AtomicInteger remaining = new AtomicInteger(RETRY_BUDGET_PER_SNAPSHOT);
    private final AtomicInteger exhausted = new AtomicInteger();

    void resetBudget() { remaining.set(RETRY_BUDGET_PER_SNAPSHOT); }
    int remainingBudget() { return remaining.get(); }
    int exhaustedCount() { return exhausted.get(); }

    /**
     * Compare-and-set loop so concurrent callers never take the counter below zero; if another
     * thread changes the value between the read and the swap, the loop reads again. Each call made
     * on an empty budget adds one to exhausted.
     */
    boolean consumeRetry() {
        for (;;) {
            int value = remaining.get();
            if (value <= 0) { exhausted.incrementAndGet(); return false; }
            if (remaining.compareAndSet(value, value - 1)) return true;
        }
    }

    boolean retryable(Throwable error, int attempt) {
        if (attempt + 1 >= MAX_ATTEMPTS) return false;
        var status = findStatus(error);
        // A status error decides on its own, even when its cause is an IOException.
        if (status != null) return retryableStatus(status.status());
        var root = root(error);
        // Only the innermost cause is tested, and a null error reaches here as a placeholder
        // IllegalStateException, so it yields false.
        return root instanceof TimeoutException
                || root instanceof HttpTimeoutException
                || root instanceof IOException;
    }

    static boolean retryableStatus(int status) {
        return status == 408 || status == 425 || status == 429 ||
                status == 500 || status == 502 || status == 503 || status == 504;
    }

    long delayMillis(Throwable error, int attempt) {
        var status = findStatus(error);
        long server = status == null ? 0L : status.retryAfterMillis();
        // Backoff doubles from 250 ms and stops growing at attempt 4 (4000 ms), and a larger
        // Retry-After wins. For attempt 1 with no header, base is 500, the jitter bound is 101
        // (jitter 0..100), and the delay is 500..600 ms.
        long base = Math.max(server, 250L << Math.clamp(attempt, 0, 4));
        long jitter = ThreadLocalRandom.current().nextLong(Math.max(1L, base / 5L + 1L));
        // The 4000 ms cap also overrides a longer server delay, so a Retry-After of 10 s yields
        // 4000.
        return Math.min(MAX_DELAY_MILLIS, base + jitter);
    }

    Duration attemptTimeout(NetworkTelemetry.Snapshot snapshot) {
        long p95 = snapshot.p95LatencyMillis();
        // With no latency data the timeout is 12 s; otherwise it is three times p95 plus one
        // second, held to 8..20 s. A p95 of 3000 gives 10000 ms; a p95 of 1000 gives 4000, which
        // is raised to 8000.
        long millis = p95 <= 0 ? 12_000 : Math.clamp(p95 * 3L + 1_000L, 8_000, 20_000);
        return Duration.ofMillis(millis);
    }

    private static AuctionResponsePolicy.HttpStatusException findStatus(Throwable error) {
        for (Throwable value = error; value != null; value = value.getCause()) {
            if (value instanceof AuctionResponsePolicy.HttpStatusException status) return status;
        }
        return null;
    }

    private static Throwable root(Throwable error) {
        Throwable result = error;
        while (result != null && result.getCause() != null) result = result.getCause();
        return result == null ? new IllegalStateException("unknown transport failure") : result;
    }
}
