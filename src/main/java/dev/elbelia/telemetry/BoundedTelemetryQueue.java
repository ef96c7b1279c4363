/*
 * A synchronized FIFO of JSON telemetry entries, bounded at 512 entries and 4 MiB of UTF-8.
 * Entries above the wire codec's frame limit are refused outright. A non-blank coalesce key
 * replaces the queued entry with the same key. When the queue is full, the oldest non-critical
 * entries are evicted first. Every mutation adjusts the running byte total so it matches the sum
 * of the queued entries.
 */
package dev.elbelia.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;

public final class BoundedTelemetryQueue {
    public static final int MAX_EVENTS = 512;
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    public record Entry(String json, String coalesceKey, boolean critical) {
        /**
         * Null json or key become empty strings, so bytes() and isBlank() never see null; a blank
         * key turns coalescing off.
         */
        public Entry {
            if (json == null) {
                json = "";
            }
            if (coalesceKey == null) {
                coalesceKey = "";
            }
        }

        int bytes() {
            return json.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    private final ArrayDeque<Entry> values = new ArrayDeque<>();
    private int bytes;
    private long dropped;

    public synchronized boolean offer(Entry entry) {
        if (entry.bytes() > ProviderWireCodec.MAX_FRAME_BYTES) {
            dropped++;
            return false;
        }
        if (!entry.coalesceKey().isBlank()) {
            // Only the first match is removed. Each keyed offer first removes its predecessor, so
            // at most one entry per key is queued. A replaced entry is not counted as dropped.
            for (Entry candidate : values) {
                if (candidate.coalesceKey().equals(entry.coalesceKey())) {
                    bytes -= candidate.bytes();
                    values.remove(candidate);
                    break;
                }
            }
        }
        // Each pass evicts the oldest non-critical entry and counts it as dropped. With 512
        // entries, one eviction leaves 511 and the loop ends. If only critical entries remain, the
        // new entry is refused even when it is critical, but any coalesced predecessor has already
        // been removed.
        while (!values.isEmpty() && (values.size() >= MAX_EVENTS || bytes + entry.bytes() > MAX_BYTES)) {
            Entry removable = null;
            for (Entry candidate : values) {
                if (!candidate.critical()) {
                    removable = candidate;
                    break;
                }
            }
            if (removable == null) {
                dropped++;
                return false;
            }
            values.remove(removable);
            bytes -= removable.bytes();
            dropped++;
        }
        values.addLast(entry);
        bytes += entry.bytes();
        return true;
    }

    public synchronized Entry poll() {
        Entry result = values.pollFirst();
        if (result != null) {
            bytes -= result.bytes();
        }
        return result;
    }

    public synchronized int size() { return values.size(); }
    public synchronized int bytes() { return bytes; }
    public synchronized long dropped() { return dropped; }
    /**
     * The dropped counter survives clear.
     */
    public synchronized void clear() {
        values.clear();
        bytes = 0;
    }
}
