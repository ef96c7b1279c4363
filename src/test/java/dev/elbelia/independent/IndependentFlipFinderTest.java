/*
 * Tests the independent flip finder on a hand-built market. Sale history sets the value, and a
 * first full scan records the existing listings. A cheap listing added in the next snapshot
 * becomes the flip. Changing the settings makes it fail on each gate with its own rejection. The
 * replay benchmark and the fingerprint taken from gzipped item bytes are checked too.
 */
package dev.elbelia.independent;

import dev.elbelia.flips.AuctionTaxCalculator;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettings;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndependentFlipFinderTest {
    /**
     * Read once at class load, so listings, sale times and scan times all share one clock.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String FLIP_ID = "7c1f5e2a9b8d4c3e8f0a1b2c3d4e5f60";

    private static HypixelAuction listing(String uuid, long price, long startedAgoMillis) {
        // Each listing starts startedAgoMillis before NOW and ends a day after NOW.
        return new HypixelAuction(uuid, "seller-" + uuid, "JUJU_SHORTBOW", "", "", "", 0, "Juju Shortbow", "EPIC",
                "weapon", "", "", price, NOW - startedAgoMillis, NOW + 86_400_000L, true);
    }

    private static MarketSaleHistory history(int sales) {
        MarketSaleHistory history = new MarketSaleHistory();
        List<EndedAuction> ended = new ArrayList<>();
        for (int i = 0; i < sales; i++) {
            // Sale prices cycle from 9,950,000 to 10,050,000 in steps of 25,000. Sale i happens 30
            // + 60·i minutes ago, so 16 sales span from 30 minutes to 15.5 hours back.
            ended.add(new EndedAuction("%032x".formatted(i + 1), "JUJU_SHORTBOW|", "JUJU_SHORTBOW|S|", "JUJU_SHORTBOW|B|", 0,
                    9_950_000L + (i % 5) * 25_000L, NOW - (30L + 60L * i) * 60_000L, "seller" + i, "buyer" + i));
        }
        history.addAll(ended);
        return history;
    }

    /** The first full scan sees the market; the flip is listed in the next snapshot. */
    private static IndependentFlipFinder.Result scan(MarketSaleHistory history, FlipSettings settings, boolean derpy) {
        IndependentFlipFinder finder = new IndependentFlipFinder(history, () -> settings, () -> derpy);
        List<HypixelAuction> market = new ArrayList<>();
        // Four listings at 10,300,000, 10,450,000, 10,600,000 and 10,750,000, all started an hour
        // ago.
        for (int i = 0; i < 4; i++) market.add(listing("%032x".formatted(0xa0 + i), 10_300_000L + i * 150_000L, 3_600_000L));
        // This earlier scan's result is thrown away. It only primes the finder with the market as
        // it stood.
        finder.analyze(market, NOW - 60_000L, Instant.now());
        // The 8,000,000 listing appears only in the second snapshot, well under the roughly
        // 10,000,000 sale prices.
        market.add(listing(FLIP_ID, 8_000_000L, 1_000L));
        return finder.analyze(market, NOW, Instant.now());
    }

    /**
     * Copies the defaults with the current version, changing only the profit floor and the budget.
     */
    private static FlipSettings with(long minimumProfit, long budget) {
        FlipSettings d = FlipSettings.defaults();
        return new FlipSettings(FlipSettings.CURRENT_VERSION, minimumProfit, d.minimumRoiPercent(), budget, d.minimumEstimatedWorth(), d.maximumAgeSeconds(),
                d.saleFeeRate(), d.queueSize(), d.duplicateWindowSeconds(), d.perItemCooldownSeconds(), d.minimumConfidencePercent(),
                d.maximumRiskPercent(), d.minimumSoldSamples(), d.minimumSalesPerDay(), d.maximumVolatilityPercent(),
                d.exactMatchingOnly(), d.blockHighCompetition(), d.includeKeywords(), d.excludeKeywords(),
                d.allowActiveMarketBootstrap(), d.maximumEstimatedSellHours(), d.categories(), d.rarities());
    }

    @Test
    void acceptsAnUnderpricedListingWithEnoughCompletedSales() {
        IndependentFlipFinder.Result result = scan(history(16), FlipSettings.defaults(), false);
        // On failure the message shows the top rejections.
        assertEquals(1, result.opportunities().size(), result::topRejections);
        FlipOpportunity flip = result.opportunities().getFirst();
        assertEquals(FLIP_ID, flip.auctionId());
        assertEquals("SOLD_EXACT", flip.valuationSource());
        assertEquals(AuctionTaxCalculator.estimatedFees(flip.targetPrice(), false), flip.estimatedFees());
        // Net profit is the target price minus the estimated fees minus the 8,000,000 purchase.
        assertEquals(flip.targetPrice() - flip.estimatedFees() - 8_000_000L, flip.netProfit());

        FlipOpportunity derpy = scan(history(16), FlipSettings.defaults(), true).opportunities().getFirst();
        // Derpy mode raises the fees on the same target.
        assertTrue(derpy.estimatedFees() > flip.estimatedFees());
    }

    @Test
    void rejectsOnEachGateWithItsReason() {
        // Three sales are too few.
        assertEquals(IndependentFlipFinder.Rejection.TOO_FEW_SALES, onlyRejection(scan(history(3), FlipSettings.defaults(), false)));
        // A 5,000,000 floor exceeds this flip's profit. A budget of 0 does not cause an
        // over-budget rejection here.
        assertEquals(IndependentFlipFinder.Rejection.BELOW_PROFIT, onlyRejection(scan(history(16), with(5_000_000L, 0L), false)));
        // A 5,000,000 budget is below the 8,000,000 price, while the 100,000 floor passes.
        assertEquals(IndependentFlipFinder.Rejection.OVER_BUDGET, onlyRejection(scan(history(16), with(100_000L, 5_000_000L), false)));
    }

    @Test
    void replayBenchmarkCountsFlipsAgainstTheExpectedOnes() {
        MarketSaleHistory history = history(16);
        IndependentFlipFinder finder = new IndependentFlipFinder(history, FlipSettings::defaults, () -> false);
        List<HypixelAuction> market = new ArrayList<>();
        for (int i = 0; i < 4; i++) market.add(listing("%032x".formatted(0xa0 + i), 10_300_000L + i * 150_000L, 3_600_000L));
        // Starts from the four listings, replays one later snapshot that holds the cheap listing,
        // and expects exactly FLIP_ID.
        FlipReplayBenchmark.Report report = FlipReplayBenchmark.run(finder, history, market,
                List.of(List.of(listing(FLIP_ID, 8_000_000L, 1_000L))), Set.of(FLIP_ID), Instant.ofEpochMilli(NOW));
        assertEquals(1, report.flips());
        // The single flip found was the expected one, so no false positives are counted.
        assertEquals(0.0D, report.falsePositivePercent(), 1e-9);
    }

    @Test
    void structuralFingerprintKeepsListEntries() throws Exception {
        // ExtraAttributes {id: "HYPERION", ability_scroll: ["IMPLOSION_SCROLL"], runes: ["BLOOD_2"]} as item bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The writes follow the NBT layout: root, tag and ExtraAttributes compounds, an id string,
        // two one-element string lists, and three end markers closing the compounds. The stream is
        // gzipped and Base64-encoded as item bytes.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10); out.writeUTF(""); out.writeByte(10); out.writeUTF("tag"); out.writeByte(10); out.writeUTF("ExtraAttributes");
            out.writeByte(8); out.writeUTF("id"); out.writeUTF("HYPERION");
            out.writeByte(9); out.writeUTF("ability_scroll"); out.writeByte(8); out.writeInt(1); out.writeUTF("IMPLOSION_SCROLL");
            out.writeByte(9); out.writeUTF("runes"); out.writeByte(8); out.writeInt(1); out.writeUTF("BLOOD_2");
            out.writeByte(0); out.writeByte(0); out.writeByte(0);
        }
        HypixelItemBytes.Summary item = HypixelItemBytes.summary(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        assertEquals("HYPERION", item.itemId());
        // The fingerprint keeps each list entry with its index, joined by semicolons, and leaves
        // out the id.
        assertEquals("ability_scroll[0]=IMPLOSION_SCROLL;runes[0]=BLOOD_2", item.structuralFingerprint());
    }

    /**
     * Asserts that no opportunity came out, then returns FLIP_ID's rejection reason. It throws if
     * FLIP_ID was not rejected.
     */
    private static IndependentFlipFinder.Rejection onlyRejection(IndependentFlipFinder.Result result) {
        assertTrue(result.opportunities().isEmpty());
        return result.rejected().stream().filter(rejected -> rejected.auctionId().equals(FLIP_ID)).findFirst().orElseThrow().reason();
    }
}
