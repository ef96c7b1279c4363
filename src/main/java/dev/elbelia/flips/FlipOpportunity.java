package dev.elbelia.flips;

import java.time.Instant;

/**
 * One auction worth buying, as the finder or the hosted feed reports it. targetPrice and
 * estimatedValue, and valuationSource and pricingModel, carry the same values from the local finder.
 */
public record FlipOpportunity(
        String auctionId,
        String itemName,
        String itemKey,
        long purchasePrice,
        long targetPrice,
        long estimatedValue,
        long netProfit,
        double roiPercent,
        String valuationSource,
        String message,
        Instant receivedAt,
        int confidencePercent,
        int riskPercent,
        long estimatedFees,
        int soldSamples,
        double salesPerDay,
        double volatilityPercent,
        String category,
        String rarity,
        String pricingModel,
        int activeComparables,
        double estimatedSellHours) {

    /**
     * Higher ranks first. Profit counts by its order of magnitude, scaled by how sure the estimate
     * is (confidence, less half the risk) and by how fast the item sells: 1,000,000 profit at 80%
     * confidence, 20% risk and a 6-hour sale scores 6 x 0.7 x 0.8 = 3.36.
     */
    public double rankingScore() {
        // Adding 1 keeps zero profit at a score of 0 and the logarithm defined. Negative profit is
        // treated as 0.
        double magnitude = Math.log10(1.0D + Math.max(0L, netProfit));
        // Risk at twice the confidence or more gives a certainty of 0, and the score is 0.
        double certainty = Math.max(0.0D, confidencePercent - riskPercent / 2.0D) / 100.0D;
        // A 24-hour sale halves the score; a 72-hour sale quarters it.
        double speed = 1.0D / (1.0D + Math.max(0.0D, estimatedSellHours) / 24.0D);
        return magnitude * certainty * speed;
    }
}
