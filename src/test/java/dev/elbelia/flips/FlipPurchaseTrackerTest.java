/*
 * Tests FlipPurchaseTracker. It turns chat lines into outcomes for its listeners, for flips that
 * were tracked or opened.
 */
package dev.elbelia.flips;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static dev.elbelia.flips.Flips.flip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlipPurchaseTrackerTest {
    @Test
    void chatSettlesBoughtAndMissedFlips() {
        FlipPurchaseTracker tracker = new FlipPurchaseTracker();
        List<FlipPurchaseTracker.Outcome> outcomes = new ArrayList<>();
        tracker.addListener(outcomes::add);
        tracker.track(flip("a1", "Juju Shortbow", 500_000L));

        // Neither line settles anything: one is an afford error with no flip opened, the other is
        // a purchase of an item nobody tracked.
        tracker.observeChat("You don't have enough coins to afford this bid!");
        tracker.observeChat("You purchased Hyperion for 1,000,000 coins!");
        assertTrue(outcomes.isEmpty(), "nothing opened, and no Hyperion tracked");

        // Color codes are ignored. The tracked Juju Shortbow settles BOUGHT_SUCCESSFULLY, with
        // 1,000,000 paid, read from the comma-grouped amount.
        tracker.observeChat("§eYou purchased §aJuju Shortbow §efor §61,000,000 coins!");
        FlipPurchaseTracker.Outcome bought = outcomes.getFirst();
        assertEquals(FlipPurchaseTracker.State.BOUGHT_SUCCESSFULLY, bought.state());
        assertEquals(1_000_000L, bought.paid());
        assertEquals(500_000L, bought.expectedProfit());

        tracker.opened(flip("a2", "Terminator", 900_000L));
        // The expired-or-not-found error settles the opened flip as AUCTION_GONE. The later
        // not-found line adds no second outcome.
        tracker.observeChat("There was an error with the auction house! (AUCTION_EXPIRED_OR_NOT_FOUND)");
        assertEquals(FlipPurchaseTracker.State.AUCTION_GONE, outcomes.get(1).state());
        assertEquals("a2", outcomes.get(1).auctionId());
        tracker.observeChat("This auction wasn't found!");
        assertEquals(2, outcomes.size(), "an opened flip is settled once");
    }
}
