/*
 * Keeps only the newest observation: offer() overwrites the pending value, poll() releases it once
 * an interval has passed since the last emission, and flush() releases it at any time. The public
 * methods are synchronized, so producers and a polling thread can share an instance.
 */
package dev.elbelia.telemetry;

import java.util.Objects;
import java.util.function.LongSupplier;

/** Keeps the most recent observation; {@link #poll()} releases it no more often than the active rate permits. */
public final class TelemetryCoalescer<T> {
    private final LongSupplier clockNanos;
    private int updatesPerSecond;
    private long lastEmission;
    private T pending;

    public TelemetryCoalescer(int updatesPerSecond) {
        this(updatesPerSecond, System::nanoTime);
    }

    TelemetryCoalescer(int updatesPerSecond, LongSupplier clockNanos) {
        this.clockNanos = Objects.requireNonNull(clockNanos);
        setRate(updatesPerSecond);
    }

    public synchronized void setRate(int value) {
        // Out-of-range rates are clamped: 0 becomes 1 and 25 becomes 10.
        updatesPerSecond = Math.clamp(value, 1, 10);
    }

    public synchronized void offer(T value) {
        pending = value;
    }

    public synchronized T poll() {
        if (pending == null) {
            return null;
        }
        long now = clockNanos.getAsLong();
        long interval = 1_000_000_000L / updatesPerSecond;
        // A lastEmission of 0 means nothing has been emitted yet, so the first poll releases at
        // once. At 4 updates per second the interval is 250,000,000 ns.
        if (lastEmission != 0 && now - lastEmission < interval) {
            return null;
        }
        T result = pending;
        pending = null;
        lastEmission = now;
        return result;
    }

    public synchronized T flush() {
        T result = pending;
        pending = null;
        if (result != null) {
            lastEmission = clockNanos.getAsLong();
        }
        return result;
    }
}
