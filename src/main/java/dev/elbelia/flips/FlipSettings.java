package dev.elbelia.flips;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The flip filters. The finder applies the market gates (confidence, risk, samples, sales per day,
 * volatility, profit, ROI, budget, worth, competition); the inbox applies the same money gates to
 * every flip it is offered, plus age, duplicates, the per-item cooldown, keywords, sell time,
 * categories and rarities. Zero turns off the budget, worth and sell-time limits; empty lists
 * allow everything.
 */
public record FlipSettings(
        int version,
        long minimumNetProfit,
        double minimumRoiPercent,
        long maximumPurchasePrice,
        long minimumEstimatedWorth,
        int maximumAgeSeconds,
        double saleFeeRate,
        int queueSize,
        int duplicateWindowSeconds,
        int perItemCooldownSeconds,
        int minimumConfidencePercent,
        int maximumRiskPercent,
        int minimumSoldSamples,
        double minimumSalesPerDay,
        double maximumVolatilityPercent,
        boolean exactMatchingOnly,
        boolean blockHighCompetition,
        List<String> includeKeywords,
        List<String> excludeKeywords,
        boolean allowActiveMarketBootstrap,
        double maximumEstimatedSellHours,
        List<String> categories,
        List<String> rarities) {
    public static final int CURRENT_VERSION = 15;

    /** The balanced preset: strict enough that the finder runs in strict mode (60% / 50%). */
    public static FlipSettings defaults() {
        // Positional, so this must follow the record component order. Budget 0 and worth 0 mean no
        // limit.
        return new FlipSettings(CURRENT_VERSION, 100_000L, 5.0D, 0L, 0L, 120, 0.02D, 20, 300, 30,
                60, 50, 5, 1.0D, 60.0D, false, true, List.of(), List.of(), false, 72.0D, List.of(), List.of());
    }

    /**
     * Never throws: numbers are clamped, null lists become empty, keywords are trimmed, lower-cased
     * and de-duplicated, categories and rarities upper-cased, and the version is stamped current.
     */
    public FlipSettings validated() {
        // Arguments must follow the record component order. Swapping two int or double fields
        // still compiles. The clamps keep queueSize and minimumSoldSamples at least 1, and the
        // volatility cap at least 1%.
        return new FlipSettings(
                CURRENT_VERSION,
                Math.max(0L, minimumNetProfit),
                Math.clamp(minimumRoiPercent, 0.0D, 10_000.0D),
                Math.max(0L, maximumPurchasePrice),
                Math.max(0L, minimumEstimatedWorth),
                Math.clamp(maximumAgeSeconds, 5, 3_600),
                Math.clamp(saleFeeRate, 0.0D, 0.1D),
                Math.clamp(queueSize, 1, 100),
                Math.clamp(duplicateWindowSeconds, 0, 86_400),
                Math.clamp(perItemCooldownSeconds, 0, 3_600),
                Math.clamp(minimumConfidencePercent, 0, 100),
                Math.clamp(maximumRiskPercent, 0, 100),
                Math.clamp(minimumSoldSamples, 1, 100),
                Math.clamp(minimumSalesPerDay, 0.0D, 1_000.0D),
                Math.clamp(maximumVolatilityPercent, 1.0D, 1_000.0D),
                exactMatchingOnly,
                blockHighCompetition,
                words(includeKeywords, false),
                words(excludeKeywords, false),
                allowActiveMarketBootstrap,
                Math.clamp(maximumEstimatedSellHours, 0.0D, 720.0D),
                words(categories, true),
                words(rarities, true));
    }

    public FlipSettings withExcludedKeyword(String keyword) {
        // excludeKeywords may be null on an instance that has not been through validated.
        List<String> values = new ArrayList<>(excludeKeywords == null ? List.of() : excludeKeywords);
        // The keyword is added as given. validated then strips and lower-cases it and drops it if
        // it is blank or a duplicate.
        values.add(keyword);
        return withExcludeKeywords(values);
    }

    public FlipSettings withoutExcludedKeyword(String keyword) {
        List<String> values = new ArrayList<>(excludeKeywords == null ? List.of() : excludeKeywords);
        // The match ignores case and surrounding spaces, so " Foo " removes the stored "foo".
        values.removeIf(value -> value.strip().equalsIgnoreCase(keyword == null ? "" : keyword.strip()));
        return withExcludeKeywords(values);
    }

    private FlipSettings withExcludeKeywords(List<String> values) {
        // Copies every field except excludeKeywords. A new record component must be added here
        // too, in order.
        return new FlipSettings(CURRENT_VERSION, minimumNetProfit, minimumRoiPercent, maximumPurchasePrice,
                minimumEstimatedWorth, maximumAgeSeconds, saleFeeRate, queueSize, duplicateWindowSeconds,
                perItemCooldownSeconds, minimumConfidencePercent, maximumRiskPercent, minimumSoldSamples,
                minimumSalesPerDay, maximumVolatilityPercent, exactMatchingOnly, blockHighCompetition,
                includeKeywords, values, allowActiveMarketBootstrap, maximumEstimatedSellHours, categories, rarities)
                .validated();
    }

    /**
     * Locale.ROOT keeps case mapping independent of the default locale. distinct runs after
     * normalizing, so "Foo" and " foo" collapse into one entry, and the first one's position is
     * kept.
     */
    private static List<String> words(List<String> values, boolean upper) {
        if (values == null) return List.of();
        return values.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> upper ? value.strip().toUpperCase(Locale.ROOT) : value.strip().toLowerCase(Locale.ROOT))
                .distinct()
                .toList();
    }
}
