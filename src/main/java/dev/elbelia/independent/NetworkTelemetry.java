/*
 * Counts request outcomes and latencies per endpoint. A caller takes a Token from begin and then
 * reports it once through success or failure, which lowers the in-flight count and records
 * latency; retry and malformed are separate counters. snapshot copies each endpoint's counters and
 * sums them, merging the latency windows into overall percentiles. All state lives in one Mutable
 * per endpoint, and all of it is reached through methods synchronized on the instance.
 */
package dev.elbelia.independent;

import java.net.http.HttpTimeoutException;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

public final class NetworkTelemetry {
    /**
     * Percentiles use only the latest 256 latencies per endpoint, while the average and the
     * maximum cover every sample.
     */
    private static final int LATENCY_WINDOW = 256;

    public enum Endpoint { ACTIVE_PAGE, ENDED_SALES, BAZAAR, ELECTION }
    public record EndpointSnapshot(long attempts, long successes, long retries, long timeouts,
                                    long cancellations, long transportErrors, long http4xx,
                                    long http5xx, long malformed, long bytes, int inFlight, int peakInFlight,
                                    long lastSuccessAt, long lastFailureAt, long lastLatencyMillis,
                                    long averageLatencyMillis, long p50LatencyMillis, long p90LatencyMillis,
                                    long p95LatencyMillis, long p99LatencyMillis, long maximumLatencyMillis) {}
    public record Snapshot(Map<Endpoint, EndpointSnapshot> endpoints, long attempts, long successes,
                           long retries, long timeouts, long cancellations, long transportErrors,
                           long http4xx, long http5xx, long malformed, long bytes, int inFlight,
                           int peakInFlight, long p50LatencyMillis, long p90LatencyMillis,
                           long p95LatencyMillis, long p99LatencyMillis,
                           long maximumLatencyMillis) {}

    /**
     * The constructor fills this for every Endpoint constant, so lookups by endpoint never return
     * null.
     */
    private final EnumMap<Endpoint, Mutable> values = new EnumMap<>(Endpoint.class);

    public NetworkTelemetry() {
        for (Endpoint endpoint : Endpoint.values())
            values.put(endpoint, new Mutable());
    }

    public synchronized Token begin(Endpoint endpoint) {
        Mutable value = values.get(endpoint);
        value.attempts++;
        value.inFlight++;
        value.peakInFlight = Math.max(value.peakInFlight, value.inFlight);
        return new Token(endpoint, System.nanoTime());
    }

    /**
     * Statuses 200–399 count as successes and all others as failures. Bytes are added in either
     * case, with negative sizes counted as zero.
     */
    public synchronized void success(Token token, int status, long bytes) {
        Mutable value = values.get(token.endpoint());
        finish(value, token);
        value.bytes += Math.max(0, bytes);
        if (status >= 200 && status < 400) {
            value.successes++;
            value.lastSuccessAt = System.currentTimeMillis();
        } else {
            failureStatus(value, status);
        }
    }

    public synchronized void failure(Token token, Throwable error) {
        Mutable value = values.get(token.endpoint());
        finish(value, token);
        value.lastFailureAt = System.currentTimeMillis();
        // The innermost cause decides the class, so a wrapped timeout still counts as a timeout.
        // The walk stops at an HTTP timeout, whose own cause (a connect failure) would hide it.
        Throwable root = root(error);
        // Interruption or cancellation counts as a cancellation rather than an error; anything not
        // a timeout becomes a transport error.
        if (root instanceof InterruptedException || root instanceof CancellationException)
            value.cancellations++;
        else if (root instanceof TimeoutException
                || root instanceof HttpTimeoutException)
            value.timeouts++;
        else
            value.transportErrors++;
    }

    public synchronized void retry(Endpoint endpoint) { values.get(endpoint).retries++; }
    public synchronized void malformed(Endpoint endpoint) { values.get(endpoint).malformed++; }

    /**
     * Totals sum every endpoint, but the peak is the highest single-endpoint peak, not a
     * simultaneous total. Overall percentiles pool up to 4 × 256 windowed samples, so busier
     * windows weigh more.
     */
    public synchronized Snapshot snapshot() {
        EnumMap<Endpoint, EndpointSnapshot> result = new EnumMap<>(Endpoint.class);
        long attempts = 0L;
        long successes = 0L;
        long retries = 0L;
        long timeouts = 0L;
        long cancellations = 0L;
        long transport = 0L;
        long http4xx = 0L;
        long http5xx = 0L;
        long malformed = 0L;
        long bytes = 0L;
        long maxLatency = 0L;
        int inFlight = 0;
        int peak = 0;
        ArrayDeque<Long> combined = new ArrayDeque<>();
        for (Endpoint endpoint : Endpoint.values()) {
            Mutable value = values.get(endpoint);
            EndpointSnapshot snapshot = value.snapshot();
            result.put(endpoint, snapshot);
            attempts += value.attempts;
            successes += value.successes;
            retries += value.retries;
            timeouts += value.timeouts;
            cancellations += value.cancellations;
            transport += value.transportErrors;
            http4xx += value.http4xx;
            http5xx += value.http5xx;
            malformed += value.malformed;
            bytes += value.bytes;
            inFlight += value.inFlight;
            peak = Math.max(peak, value.peakInFlight);
            maxLatency = Math.max(maxLatency, value.maximumLatency);
            combined.addAll(value.latencies);
        }
        List<Long> sorted = combined.stream().sorted().toList();
        return new Snapshot(Map.copyOf(result), attempts, successes, retries, timeouts,
                cancellations, transport, http4xx, http5xx, malformed, bytes, inFlight,
                peak, percentile(sorted, 0.50), percentile(sorted, 0.90),
                percentile(sorted, 0.95), percentile(sorted, 0.99), maxLatency);
    }

    /**
     * The in-flight count never drops below zero. Latency is whole milliseconds by integer
     * division, so 1,999,999 ns records as 1 ms.
     */
    private static void finish(Mutable value, Token token) {
        value.inFlight = Math.max(0, value.inFlight - 1);
        long latency = Math.max(0L, (System.nanoTime() - token.startedNanos()) / 1_000_000L);
        value.lastLatency = latency;
        value.maximumLatency = Math.max(value.maximumLatency, latency);
        value.latencyTotal += latency;
        value.latencySamples++;
        value.latencies.addLast(latency);
        while (value.latencies.size() > LATENCY_WINDOW)
            value.latencies.removeFirst();
    }

    /**
     * Statuses under 200 (including 0) land in transportErrors.
     */
    private static void failureStatus(Mutable value, int status) {
        value.lastFailureAt = System.currentTimeMillis();
        if (status >= 400 && status < 500)
            value.http4xx++;
        else if (status >= 500)
            value.http5xx++;
        else
            value.transportErrors++;
    }

    /**
     * The walk follows causes to the innermost one but stops at an HTTP timeout. A null error
     * yields a placeholder exception, which failure counts as a transport error.
     */
    private static Throwable root(Throwable error) {
        Throwable result = error;
        while (result != null && result.getCause() != null && !(result instanceof HttpTimeoutException))
            result = result.getCause();
        return result == null ? new IllegalStateException("unknown transport failure") : result;
    }

    /**
     * Rounds the rank up. Example: with five values and p 0.90, ceil(3.6) is 4, the largest value.
     * An empty list gives 0.
     */
    private static long percentile(List<Long> sorted, double percentile) {
        if (sorted.isEmpty())
            return 0L;
        return sorted.get(Math.clamp((int) Math.ceil((sorted.size() - 1) * percentile),
                0, sorted.size() - 1));
    }

    /**
     * Has no locking of its own; it is read and written only under the lock of its
     * NetworkTelemetry.
     */
    private static final class Mutable {
        long attempts;
        long successes;
        long retries;
        long timeouts;
        long cancellations;
        long transportErrors;
        long http4xx;
        long http5xx;
        long malformed;
        long bytes;
        long lastSuccessAt;
        long lastFailureAt;
        long lastLatency;
        long latencyTotal;
        long latencySamples;
        long maximumLatency;
        int inFlight;
        int peakInFlight;
        final ArrayDeque<Long> latencies = new ArrayDeque<>();

        /**
         * The average is over all samples since creation, 0 before the first; percentiles cover
         * only the window.
         */
        EndpointSnapshot snapshot() {
            List<Long> sorted = latencies.stream().sorted().toList();
            return new EndpointSnapshot(attempts, successes, retries, timeouts,
                    cancellations, transportErrors, http4xx, http5xx, malformed, bytes,
                    inFlight, peakInFlight, lastSuccessAt, lastFailureAt, lastLatency,
                    latencySamples == 0 ? 0 : latencyTotal / latencySamples,
                    percentile(sorted, 0.50), percentile(sorted, 0.90),
                    percentile(sorted, 0.95), percentile(sorted, 0.99),
                    maximumLatency);
        }
    }

    /**
     * startedNanos comes from System.nanoTime, so it is meaningful only as a difference within the
     * same JVM.
     */
    public record Token(Endpoint endpoint, long startedNanos) {}
}
