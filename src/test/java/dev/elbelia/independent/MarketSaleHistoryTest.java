/*
 * Checks that the median gap between sales is taken from the gaps sorted by length, not from their
 * time order.
 */
package dev.elbelia.independent;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarketSaleHistoryTest {
    @Test
    void medianGapIsTheMiddleOfTheSortedGaps() {
        long now = System.currentTimeMillis();
        long hour = 3_600_000L;
        MarketSaleHistory history = new MarketSaleHistory();
        // Chronological gaps of 1 h, 10 h and 2 h: the median gap is 2 h, not the middle one.
        long[] soldAt = {now - 13 * hour, now - 12 * hour, now - 2 * hour, now};
        for (int i = 0; i < soldAt.length; i++) {
            // Each sale goes in through its own addAll call at 600,000, all under the key "AOTE|".
            history.addAll(List.of(new EndedAuction("%032x".formatted(i + 1), "AOTE|", "AOTE|S|", "AOTE|B|", 0,
                    600_000L, soldAt[i], "seller" + i, "buyer" + i)));
        }
        assertEquals(2.0D, history.stats("AOTE|", Instant.now()).medianGapHours(), 1e-9);
    }
}
