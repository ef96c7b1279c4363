package dev.elbelia.flips;

/**
 * Weights of the QUALITY sort: profit, ROI, liquidity (how fast the item sells) and safety
 * (confidence against risk).
 */
public record FlipRankingSettings(int version, double profitWeight, double roiWeight, double liquidityWeight,
                                  double safetyWeight) {
    public static final int CURRENT_VERSION = 1;

    public static FlipRankingSettings balanced() {
        return new FlipRankingSettings(CURRENT_VERSION, 1.0D, 1.0D, 1.0D, 1.0D);
    }

    public static FlipRankingSettings profit() {
        return new FlipRankingSettings(CURRENT_VERSION, 3.0D, 1.0D, 0.5D, 0.5D);
    }

    public static FlipRankingSettings liquid() {
        return new FlipRankingSettings(CURRENT_VERSION, 0.5D, 0.5D, 3.0D, 1.0D);
    }

    public static FlipRankingSettings safe() {
        return new FlipRankingSettings(CURRENT_VERSION, 0.5D, 0.5D, 1.0D, 3.0D);
    }

    /** Each weight is clamped to 0..10; all zero falls back to balanced. */
    public FlipRankingSettings validated() {
        FlipRankingSettings value = new FlipRankingSettings(CURRENT_VERSION, Math.clamp(profitWeight, 0.0D, 10.0D),
                Math.clamp(roiWeight, 0.0D, 10.0D), Math.clamp(liquidityWeight, 0.0D, 10.0D), Math.clamp(safetyWeight, 0.0D, 10.0D));
        // All-zero weights would score every flip 0, so balanced is used instead.
        return value.profitWeight + value.roiWeight + value.liquidityWeight + value.safetyWeight > 0.0D ? value : balanced();
    }

    /**
     * Each part is scaled to about 0..1: profit by its order of magnitude (10,000,000 gives 1), ROI
     * up to 100%, liquidity from the expected hours to sell (0 hours gives 1, 24 hours 0.5), safety
     * from confidence and the complement of risk.
     */
    double score(FlipOpportunity flip) {
        // Negative profit counts as 0. Example: 100,000 gives about 0.71 and 10,000,000 gives 1.0.
        // There is no cap, so 100,000,000 gives about 1.14.
        double profit = Math.log10(1.0D + Math.max(0L, flip.netProfit())) / 7.0D;
        double roi = Math.clamp(flip.roiPercent(), 0.0D, 100.0D) / 100.0D;
        // Negative hours count as 0. Example: 24 hours gives 0.5 and 72 hours gives 0.25.
        double liquidity = 1.0D / (1.0D + Math.max(0.0D, flip.estimatedSellHours()) / 24.0D);
        // Example: confidence 80 and risk 20 give 0.8. Neither input is clamped here.
        double safety = (flip.confidencePercent() + (100 - flip.riskPercent())) / 200.0D;
        return profitWeight * profit + roiWeight * roi + liquidityWeight * liquidity + safetyWeight * safety;
    }
}
