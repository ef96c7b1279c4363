/*
 * Tests FlipInbox. It decides on each offered flip (accepted, duplicate, filtered, stale or
 * paused) and records every decision for search. It keeps a queue that can be sorted, and a
 * history of accepted flips. Changed filter settings are applied again to the queue it already
 * holds.
 */
package dev.elbelia.flips;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static dev.elbelia.flips.Flips.flip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlipInboxTest {
    private final FlipInbox inbox = new FlipInbox(FlipSettings.defaults(), FlipRankingSettings.balanced());

    @Test
    void acceptsFiltersDuplicatesAndStaleFlipsAndCountsEach() {
        // With the default settings a1 passes. The same id again is DUPLICATE, a profit of 10,000
        // is under the 100000 minimum, and a flip timestamped ten minutes ago is STALE.
        assertTrue(inbox.offer(flip("a1", "Juju Shortbow", 500_000L)).accepted());
        FlipInbox.Result duplicate = inbox.offer(flip("a1", "Juju Shortbow", 500_000L));
        assertEquals("DUPLICATE", duplicate.decision());
        FlipInbox.Result cheap = inbox.offer(flip("a2", "Hyperion", 10_000L));
        assertEquals("FILTERED", cheap.decision());
        assertEquals("profit below 100000", cheap.reason());
        assertEquals("STALE", inbox.offer(flip("a3", "Terminator", 500_000L, 20.0D, 75, 30, 6.0D, Instant.now().minusSeconds(600))).decision());
        // A second Juju Shortbow is filtered even with more profit, because that item was just
        // accepted.
        assertEquals("FILTERED", inbox.offer(flip("a4", "Juju Shortbow", 600_000L)).decision(), "per-item cooldown");

        inbox.setPaused(true);
        assertEquals("PAUSED", inbox.offer(flip("a5", "Necron's Blade", 700_000L)).decision());

        FlipInbox.Stats stats = inbox.stats();
        // 1 accepted, 2 filtered (the cheap one and the cooldown), 1 duplicate and 1 stale. The
        // paused offer counts in none of these four, yet it is one of the six decisions search
        // finds.
        assertEquals(List.of(1L, 2L, 1L, 1L), List.of(stats.accepted(), stats.filtered(), stats.duplicates(), stats.stale()));
        assertEquals(1, stats.queueSize());
        assertEquals(6, inbox.searchDecisions("", 10).size());
        assertEquals(1, inbox.searchDecisions("cooldown", 10).size());
    }

    @Test
    void sortsTheQueueDismissesAndRefiltersOnNewSettings() {
        // Each flip leads under one sort: big by net profit, fast under FASTEST_SALE, and new by
        // its timestamp one second ahead.
        inbox.offer(flip("big", "Hyperion", 5_000_000L, 10.0D, 65, 45, 40.0D, Instant.now()));
        inbox.offer(flip("fast", "Juju Shortbow", 150_000L, 12.0D, 90, 10, 1.0D, Instant.now()));
        inbox.offer(flip("new", "Terminator", 200_000L, 15.0D, 70, 35, 12.0D, Instant.now().plusSeconds(1)));

        inbox.setSort(FlipInbox.Sort.NET_PROFIT);
        assertEquals("big", inbox.top().getFirst().auctionId());
        inbox.setSort(FlipInbox.Sort.FASTEST_SALE);
        assertEquals("fast", inbox.top().getFirst().auctionId());
        inbox.setSort(FlipInbox.Sort.NEWEST);
        assertEquals("new", inbox.top().getFirst().auctionId());
        inbox.setSort(FlipInbox.Sort.QUALITY);
        // Under QUALITY the ranking preset decides the order: profit puts big first, and safe puts
        // fast first.
        inbox.updateRankingSettings(FlipRankingSettings.profit());
        assertEquals("big", inbox.top().getFirst().auctionId());
        inbox.updateRankingSettings(FlipRankingSettings.safe());
        assertEquals("fast", inbox.top().getFirst().auctionId());

        assertFalse(inbox.dismiss("missing"));
        // dismiss ignores case when matching ids, and returns false for an id it doesn't hold.
        assertTrue(inbox.dismiss("NEW"));
        // Excluding hyperion filters the queue already held again, leaving only fast. History
        // still keeps all three, newest first.
        inbox.updateSettings(inbox.settings().withExcludedKeyword("hyperion"));
        assertEquals(List.of("fast"), inbox.top().stream().map(FlipOpportunity::auctionId).toList());
        assertEquals(3, inbox.history().size());
        assertEquals("new", inbox.history().getFirst().auctionId());
        FlipInbox.SessionSummary session = inbox.sessionSummary();
        // The session totals cover all three accepted flips, the dismissed and excluded ones
        // included: 5,000,000 + 150,000 + 200,000 = 5,350,000.
        assertEquals(5_350_000L, session.totalExpectedProfit());
        assertEquals(5_000_000L, session.bestExpectedProfit());
        assertEquals(3, session.completedSaleFlips());
    }
}
