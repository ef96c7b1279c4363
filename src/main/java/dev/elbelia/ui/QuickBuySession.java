package dev.elbelia.ui;

/**
 * The buy-then-confirm flow of one purchase: a buy click waits for the confirm screen, a confirm
 * click waits for the result. A wait longer than five seconds times out back to IDLE; a new buy
 * while a wait had gone stale recovers the flow. A confirm screen the flow did not lead to is never
 * clicked.
 */
public final class QuickBuySession {
    static final long TIMEOUT_MILLIS = 5_000L;

    /** state: IDLE, WAITING_CONFIRM or WAITING_RESULT. */
    public record Snapshot(String state, long buyClicks, long confirmClicks, long timeouts, long recoveries) {}

    private String state = "IDLE";
    private long since;
    private long buyClicks;
    private long confirmClicks;
    private long timeouts;
    private long recoveries;

    /** A validated buy control is showing; true when it should be clicked now. */
    public synchronized boolean buy(long now) {
        // Ticking first lets a wait over five seconds reset before the state is checked.
        tick(now);
        // Refused while waiting, so one confirm screen follows at most one buy click.
        if (state.equals("WAITING_CONFIRM")) return false;
        // A buy made while still waiting for a result counts as a recovery. A buy from IDLE does
        // not.
        if (!state.equals("IDLE")) recoveries++;
        state = "WAITING_CONFIRM";
        since = now;
        buyClicks++;
        return true;
    }

    /** A validated confirm control is showing; true when this flow's buy led to it. */
    public synchronized boolean confirm(long now) {
        tick(now);
        if (!state.equals("WAITING_CONFIRM")) return false;
        state = "WAITING_RESULT";
        since = now;
        confirmClicks++;
        return true;
    }

    /** The purchase was settled. */
    public synchronized void finish() {
        // Only the state resets; the counters keep growing.
        state = "IDLE";
    }

    public synchronized void tick(long now) {
        // Strictly greater: a gap of exactly 5000 ms still waits.
        if (!state.equals("IDLE") && now - since > TIMEOUT_MILLIS) {
            timeouts++;
            state = "IDLE";
        }
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(state, buyClicks, confirmClicks, timeouts, recoveries);
    }
}
