package dev.elbelia.flips;

/**
 * Threshold bundles. A preset replaces the market and money thresholds and keeps the player's
 * lists (blacklist, keywords, categories, rarities) and queue settings.
 */
public enum FlipPreset {
    /** Fewer, safer flips: exact matches with plenty of completed sales. */
    BEGINNER(250_000L, 10.0D, 70, 40, 8, 2.0D, 45.0D, true, false, 24.0D),
    /** The defaults. */
    BALANCED(100_000L, 5.0D, 60, 50, 5, 1.0D, 60.0D, false, false, 72.0D),
    /** More flips with thinner evidence, live-listing estimates included. */
    AGGRESSIVE(50_000L, 3.0D, 45, 65, 3, 0.5D, 90.0D, false, true, 168.0D),
    /** Lets almost everything through, to see what the finder and the inbox reject and why. */
    DIAGNOSTIC(1L, 0.0D, 0, 100, 1, 0.0D, 1_000.0D, false, true, 0.0D);

    /**
     * The constants above pass their values in this field order.
     */
    private final long minimumNetProfit;
    private final double minimumRoiPercent;
    private final int minimumConfidencePercent;
    private final int maximumRiskPercent;
    private final int minimumSoldSamples;
    private final double minimumSalesPerDay;
    private final double maximumVolatilityPercent;
    private final boolean exactMatchingOnly;
    private final boolean allowActiveMarketBootstrap;
    private final double maximumEstimatedSellHours;

    FlipPreset(long minimumNetProfit, double minimumRoiPercent, int minimumConfidencePercent, int maximumRiskPercent,
               int minimumSoldSamples, double minimumSalesPerDay, double maximumVolatilityPercent,
               boolean exactMatchingOnly, boolean allowActiveMarketBootstrap, double maximumEstimatedSellHours) {
        this.minimumNetProfit = minimumNetProfit;
        this.minimumRoiPercent = minimumRoiPercent;
        this.minimumConfidencePercent = minimumConfidencePercent;
        this.maximumRiskPercent = maximumRiskPercent;
        this.minimumSoldSamples = minimumSoldSamples;
        this.minimumSalesPerDay = minimumSalesPerDay;
        this.maximumVolatilityPercent = maximumVolatilityPercent;
        this.exactMatchingOnly = exactMatchingOnly;
        this.allowActiveMarketBootstrap = allowActiveMarketBootstrap;
        this.maximumEstimatedSellHours = maximumEstimatedSellHours;
    }

    FlipSettings applyTo(FlipSettings current) {
        // The arguments follow the component order of FlipSettings. Preset fields replace the
        // thresholds; everything else, blockHighCompetition included, comes from current.
        // validated() may still adjust the result.
        return new FlipSettings(FlipSettings.CURRENT_VERSION, minimumNetProfit, minimumRoiPercent,
                current.maximumPurchasePrice(), current.minimumEstimatedWorth(), current.maximumAgeSeconds(),
                current.saleFeeRate(), current.queueSize(), current.duplicateWindowSeconds(),
                current.perItemCooldownSeconds(), minimumConfidencePercent, maximumRiskPercent, minimumSoldSamples,
                minimumSalesPerDay, maximumVolatilityPercent, exactMatchingOnly, current.blockHighCompetition(),
                current.includeKeywords(), current.excludeKeywords(), allowActiveMarketBootstrap,
                maximumEstimatedSellHours, current.categories(), current.rarities()).validated();
    }
}
