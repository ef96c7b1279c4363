/*
 * Tests for the flip settings. Validation clamps, normalizes and stamps settings before use. The
 * settings and ranking managers persist to JSON and read it back on the next start. The audit
 * describes settings and warns about strict ones. The auction tax calculator has price tiers and a
 * derpy mode.
 */
package dev.elbelia.flips;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlipSettingsTest {
    @TempDir
    Path dir;

    @Test
    void validationClampsNormalizesAndStampsTheVersion() {
        // Every out-of-range field is deliberate. The version is 3, the profit negative, the
        // maximum age 0, the queue 1,000, confidence 150, risk -3 and sold samples 0. The exclude
        // list holds padded, duplicate and null keywords, categories are lowercase and rarities
        // null.
        FlipSettings raw = new FlipSettings(3, -5L, -1.0D, -1L, 0L, 0, 0.5D, 1_000, -1, 9_999, 150, -3, 0, -2.0D, 0.0D,
                false, true, null, Arrays.asList(" Hyperion ", "hyperion", null), false, -1.0D, List.of("weapon"), null);
        FlipSettings valid = raw.validated();
        // Validation stamps the version to 15 whatever was passed, so older saved files load as
        // the current version.
        assertEquals(15, valid.version());
        assertEquals(0L, valid.minimumNetProfit());
        // A maximum age of 0 is raised to 5 seconds, while a queue of 1,000 is cut to 100.
        assertEquals(5, valid.maximumAgeSeconds());
        assertEquals(100, valid.queueSize());
        assertEquals(100, valid.minimumConfidencePercent());
        assertEquals(0, valid.maximumRiskPercent());
        assertEquals(1, valid.minimumSoldSamples());
        // " Hyperion ", "hyperion" and null collapse to one entry, so keywords are trimmed and
        // lowercased, duplicates are dropped and nulls are discarded.
        assertEquals(List.of("hyperion"), valid.excludeKeywords());
        assertEquals(List.of("WEAPON"), valid.categories());
        // A null rarity list becomes empty, so code reading validated settings never sees null
        // lists.
        assertEquals(List.of(), valid.rarities());
        // Removing "HYPERION" also drops the stored "hyperion", so removal ignores case.
        assertEquals(List.of(), valid.withoutExcludedKeyword("HYPERION").excludeKeywords());
    }

    @Test
    void savedSettingsPresetsAndRankingReloadAtTheNextStart() throws Exception {
        Path file = dir.resolve("flip-settings.json");
        FlipSettingsManager manager = new FlipSettingsManager(file);
        // A missing file yields the defaults.
        assertEquals(FlipSettings.defaults(), manager.settings());
        // "Dirt" goes through validation on save and is kept as "dirt".
        manager.save(manager.settings().withExcludedKeyword("Dirt"));
        // Applying a preset changes the profit floor and matching mode but keeps the user's
        // excluded keywords.
        FlipSettings beginner = manager.applyPreset(FlipPreset.BEGINNER);
        assertEquals(250_000L, beginner.minimumNetProfit());
        assertTrue(beginner.exactMatchingOnly());
        assertEquals(List.of("dirt"), beginner.excludeKeywords());
        // A fresh manager on the same file reads back exactly what applyPreset returned, so
        // applyPreset also saves.
        assertEquals(beginner, new FlipSettingsManager(file).settings());
        assertEquals(0, new FlipSettingsManager(file).applyPreset(FlipPreset.DIAGNOSTIC).minimumConfidencePercent());
        // reset returns the defaults.
        assertEquals(FlipSettings.defaults(), manager.reset());

        // An empty file is treated like a missing one and falls back to the defaults instead of
        // failing to start.
        Files.writeString(file, "");
        assertEquals(FlipSettings.defaults(), new FlipSettingsManager(file).settings());

        FlipRankingSettingsManager ranking = new FlipRankingSettingsManager(dir.resolve("flip-ranking.json"));
        // set returns the value it keeps, and for the weights (1, 0, 0, 0, 0) that is balanced()
        // rather than the input.
        assertEquals(FlipRankingSettings.balanced(), ranking.set(new FlipRankingSettings(1, 0, 0, 0, 0)));
        ranking.set(FlipRankingSettings.liquid());
        assertEquals(FlipRankingSettings.liquid(), new FlipRankingSettingsManager(dir.resolve("flip-ranking.json")).settings());
    }

    @Test
    void auditDescribesAndWarnsAboutRestrictiveSettings() {
        assertTrue(FlipSettingsAudit.warnings(FlipSettings.defaults()).isEmpty());
        assertTrue(FlipSettingsAudit.describe(FlipSettings.defaults()).startsWith("profit>=100,000 • ROI>=5.0%"));
        FlipSettings d = FlipSettings.defaults();
        FlipSettings strict = new FlipSettings(15, 10_000_000L, 80.0D, 1_000_000L, 0L, 120, 0.02D, 20, 300, 30, 90, 10, 25,
                12.0D, 60.0D, false, true, List.of("shortbow"), List.of(), false, 1.0D, List.of(), List.of()).validated();
        // Every gate here is set high or tight, and the audit yields exactly nine warnings for it.
        // The message supplier prints them when the count differs.
        assertEquals(9, FlipSettingsAudit.warnings(strict).size(), FlipSettingsAudit.warnings(strict)::toString);
        // The defaults are a fixed point of validation, so validating them changes nothing.
        assertEquals(d, d.validated());
    }

    @Test
    void taxTiersAndDerpy() {
        // The fees are 20,000 on 1,000,000 (2%), 5,000 on 500,000 (1%), 300,000 on 10,000,000 (3%)
        // and 3,500,000 on 100,000,000 (3.5%).
        assertEquals(20_000L, AuctionTaxCalculator.estimatedFees(1_000_000L, false));
        assertEquals(5_000L, AuctionTaxCalculator.estimatedFees(500_000L, false));
        assertEquals(300_000L, AuctionTaxCalculator.estimatedFees(10_000_000L, false));
        assertEquals(3_500_000L, AuctionTaxCalculator.estimatedFees(100_000_000L, false));
        // With derpy on, 1,000,000 costs 50,000 (5%), but 250,000 still costs 2,500 (1%).
        assertEquals(50_000L, AuctionTaxCalculator.estimatedFees(1_000_000L, true));
        assertEquals(2_500L, AuctionTaxCalculator.estimatedFees(250_000L, true));
    }
}
