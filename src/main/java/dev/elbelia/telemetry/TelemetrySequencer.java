/*
 * Keeps outbound counters and classifies inbound sequence numbers on two independent channels,
 * transport and durable. An inbound event is NEXT only when its sequence is exactly one past the
 * last accepted one and its id has not been seen recently. Lower sequences and repeated ids are
 * duplicates, higher sequences are gaps, and both are tallied. All methods synchronize on the
 * instance.
 */
package dev.elbelia.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TelemetrySequencer {
    /**
     * Each Seen map keeps at most this many of the most recently inserted ids.
     */
    private static final int EVENT_IDS = 4096;

    public enum Inbound {
        NEXT,
        DUPLICATE,
        GAP
    }

    private final Seen transportSeen = new Seen();
    private final Seen durableSeen = new Seen();
    private long outboundTransport;
    private long outboundDurable;
    private long inboundTransport;
    private long inboundDurable;
    private long gaps;
    private long duplicates;

    public synchronized long nextOutboundTransport() {
        return ++outboundTransport;
    }

    public synchronized long nextOutboundDurable() {
        return ++outboundDurable;
    }

    public synchronized long outboundTransport() {
        return outboundTransport;
    }

    public synchronized long outboundDurable() {
        return outboundDurable;
    }

    public synchronized long inboundTransport() {
        return inboundTransport;
    }

    public synchronized long inboundDurable() {
        return inboundDurable;
    }

    public synchronized long gaps() {
        return gaps;
    }

    public synchronized long duplicates() {
        return duplicates;
    }

    /**
     * Only NEXT advances the counter. After a GAP every later event reports GAP until sequence
     * current+1 arrives.
     */
    public synchronized Inbound acceptTransport(long sequence, String eventId) {
        Inbound result = accept(sequence, eventId, inboundTransport, transportSeen);
        if (result == Inbound.NEXT) {
            inboundTransport = sequence;
        }
        return result;
    }

    public synchronized Inbound acceptDurable(long sequence, String eventId) {
        Inbound result = inspectDurable(sequence, eventId);
        if (result == Inbound.NEXT) {
            commitDurable(sequence, eventId);
        }
        return result;
    }

    /**
     * Classifies and tallies without advancing the counter, so inspecting the same event twice
     * counts its duplicate or gap twice.
     */
    public synchronized Inbound inspectDurable(long sequence, String eventId) {
        return inspect(sequence, eventId, inboundDurable, durableSeen);
    }

    /**
     * Re-checks through classify, which leaves the tallies alone, so a commit after inspectDurable
     * is not counted twice. It throws if the event is no longer NEXT.
     */
    public synchronized void commitDurable(long sequence, String eventId) {
        if (classify(sequence, eventId, inboundDurable, durableSeen) != Inbound.NEXT) {
            throw new IllegalStateException("durable_commit_invalid");
        }
        if (eventId != null && !eventId.isBlank()) {
            durableSeen.put(eventId, Boolean.TRUE);
        }
        inboundDurable = sequence;
    }

    /**
     * The durable counters and their seen ids are left untouched.
     */
    public synchronized void resetTransport() {
        outboundTransport = 0;
        inboundTransport = 0;
        transportSeen.clear();
    }

    /**
     * Negative inputs clamp to 0. Durable ids are forgotten, so after a restore only the sequence
     * comparison detects durable duplicates.
     */
    public synchronized void restoreDurable(long outbound, long inbound) {
        outboundDurable = Math.max(0, outbound);
        inboundDurable = Math.max(0, inbound);
        durableSeen.clear();
    }

    private Inbound accept(long sequence, String eventId, long current, Seen seen) {
        Inbound result = inspect(sequence, eventId, current, seen);
        if (result == Inbound.NEXT && eventId != null && !eventId.isBlank()) {
            seen.put(eventId, Boolean.TRUE);
        }
        return result;
    }

    private Inbound inspect(long sequence, String eventId, long current, Seen seen) {
        Inbound result = classify(sequence, eventId, current, seen);
        if (result == Inbound.DUPLICATE) {
            duplicates++;
        } else if (result == Inbound.GAP) {
            gaps++;
        }
        return result;
    }

    private static Inbound classify(long sequence, String eventId, long current, Seen seen) {
        // With current 4, sequences 3 or 4 give DUPLICATE, 5 gives NEXT and 7 gives GAP. A null id
        // skips the lookup, and a blank id is looked up but never stored.
        if (sequence <= current || eventId != null && seen.containsKey(eventId)) {
            return Inbound.DUPLICATE;
        }
        if (sequence != current + 1) {
            return Inbound.GAP;
        }
        return Inbound.NEXT;
    }

    /**
     * Insertion-ordered map that drops its oldest id once the size passes EVENT_IDS.
     */
    private static final class Seen extends LinkedHashMap<String, Boolean> {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > EVENT_IDS;
        }
    }
}
