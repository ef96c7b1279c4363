/*
 * Checks the price rule of ActiveAuction and the spread and timestamp rules of BazaarSnapshot.
 */
package dev.elbelia.api.model;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModelRulesTest {
    @Test
    void auctionPriceAndBazaarSpreadRules() {
        // Both have a base price of 500. With the last flag true the result is 500. With it false,
        // the 700 in the eighth field wins.
        assertEquals(500, new ActiveAuction("u", 1, 500, "T", "Item", "", "", 0, true).effectivePrice());
        assertEquals(700, new ActiveAuction("u", 1, 500, "T", "Item", "", "", 700, false).effectivePrice());

        // Prices of 100 and 110 give a spread of 10, which is 10 percent of 100.
        BazaarSnapshot spread = new BazaarSnapshot("P", 100, 1, 1, 1, 110, 1, 1, 1, "2026-01-01T00:00:00Z");
        assertEquals(10.0, spread.spreadPercent(), 1e-9);
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), spread.timestampOrEpoch());
        // A second price below the first gives a spread and percent of 0, not a negative. A
        // timestamp that won't parse falls back to the epoch.
        BazaarSnapshot inverted = new BazaarSnapshot("P", 0, 1, 1, 1, -5, 1, 1, 1, "yesterday");
        assertEquals(0.0, inverted.spread(), 1e-9);
        assertEquals(0.0, inverted.spreadPercent(), 1e-9);
        assertEquals(Instant.EPOCH, inverted.timestampOrEpoch());
    }
}
