/*
 * Full-pipeline test of the independent engine. It scans every auction page the StandIns servers
 * serve, learns completed sales, writes its sale history to the temp folder and offers the found
 * flip to the inbox. It also exposes bazaar flips.
 */
package dev.elbelia.independent;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipRankingSettings;
import dev.elbelia.flips.FlipSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.servers.StandIns;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndependentFlipEngineTest {
    @TempDir
    Path dir;

    @Test
    void engineScansEveryPageLearnsSalesAndHandsTheFlipToTheInbox() throws Exception {
        StandIns.start();
        FlipInbox inbox = new FlipInbox(FlipSettings.defaults(), FlipRankingSettings.balanced());
        // The engine reads filters through inbox::settings and delivers through inbox::offer.
        // Closing it stops scanning.
        try (IndependentFlipEngine engine = new IndependentFlipEngine(dir.resolve("sale-history.json"), inbox::settings, inbox::offer)) {
            engine.start();
            long deadline = System.currentTimeMillis() + 30_000L;
            while (inbox.top().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(200L);
            List<FlipOpportunity> queue = inbox.top();
            assertFalse(queue.isEmpty(), () -> engine.status().toString());
            FlipOpportunity flip = queue.getFirst();
            assertEquals("7c1f5e2a9b8d4c3e8f0a1b2c3d4e5f60", flip.auctionId());
            assertEquals("Juju Shortbow", flip.itemName());
            assertEquals("SOLD_EXACT", flip.valuationSource());
            assertTrue(flip.netProfit() > 1_000_000L, flip::toString);
            // All three pages were scanned.
            assertEquals(3, engine.status().pages());
            // At least 19 completed sales were learned from the data served.
            assertTrue(engine.status().completedSales() >= 19, () -> engine.status().toString());
            assertTrue(engine.topBazaarFlips(5).stream().anyMatch(bazaar -> bazaar.productId().equals("ENCHANTED_DIAMOND")));
        }
    }
}
