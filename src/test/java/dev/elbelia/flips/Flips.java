/*
 * Builds flip opportunities for tests, with fixed market figures, so each case only sets the
 * values it checks.
 */
package dev.elbelia.flips;

import java.time.Instant;

/** Test helper: a flip with the figures the inbox rules read. */
public final class Flips {
    private Flips() {}

    public static FlipOpportunity flip(String id, String item, long profit, double roi, int confidence, int risk,
                                       double sellHours, Instant receivedAt) {
        // The target is the 1,000,000 purchase plus profit plus 20,000 fees, so the net profit
        // after fees equals profit. A profit of 500,000 gives a target of 1,520,000.
        return new FlipOpportunity(id, item, item.toUpperCase() + "|", 1_000_000L, 1_000_000L + profit + 20_000L,
                1_000_000L + profit + 20_000L, profit, roi, "SOLD_EXACT", "test", receivedAt, confidence, risk, 20_000L,
                12, 4.0D, 10.0D, "WEAPON", "EPIC", "SOLD_EXACT", 3, sellHours);
    }

    public static FlipOpportunity flip(String id, String item, long profit) {
        // The short form uses 20% ROI, 75 confidence, 30 risk, six sell hours and the current
        // time.
        return flip(id, item, profit, 20.0D, 75, 30, 6.0D, Instant.now());
    }
}
