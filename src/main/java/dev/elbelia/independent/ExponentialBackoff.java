/*
 * Computes growing wait times after consecutive failures: each fail doubles the delay, starting
 * from initialMillis, up to maximumMillis, and reset starts over. The methods are synchronized, so
 * threads share one failure count.
 */
package dev.elbelia.independent;

public final class ExponentialBackoff {
    private final long initialMillis;
    private final long maximumMillis;
    private int failures;

    public ExponentialBackoff(long initialMillis, long maximumMillis) {
        if (initialMillis <= 0 || maximumMillis < initialMillis)
            throw new IllegalArgumentException("invalid backoff bounds");
        this.initialMillis = initialMillis;
        this.maximumMillis = maximumMillis;
    }

    public synchronized long fail() {
        // The shift stops at 20, and a product that overflows falls back to the maximum. Initial
        // 500 with max 30000 gives 500, 1000, 2000, up to 16000, then 30000.
        int shift = Math.min(failures++, 20);
        long multiplied;
        try { multiplied = Math.multiplyExact(initialMillis, 1L << shift); }
        catch (ArithmeticException ignored) { multiplied = maximumMillis; }
        return Math.min(maximumMillis, multiplied);
    }

    public synchronized void reset() { failures = 0; }
    public synchronized int failures() { return failures; }
}
