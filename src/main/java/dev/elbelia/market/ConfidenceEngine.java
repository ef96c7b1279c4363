/*
 * Scores a snapshot from 0 to 100. It starts at 35, adds capped credit for recent sales, daily
 * sales rate and listings, then subtracts capped penalties for volatility, gap between average and
 * median, and data age.
 */
package dev.elbelia.market;

public final class ConfidenceEngine {
    public int score(MarketSnapshot s) {
        double score = 35;
        score += Math.min(25, s.recentSales() * 1.5);
        score += Math.min(15, s.salesPerDay() * 3);
        score += Math.min(10, s.listingCount());
        score -= Math.min(25, s.coefficientOfVariation() * 50);
        if (s.medianSold() > 0)
            score -= Math.min(15, Math.abs(s.averageSold() - s.medianSold()) / s.medianSold() * 30);
        score -= Math.min(20, s.dataAge().toMinutes() / 10.0);
        return (int) Math.round(Math.clamp(score, 0, 100));
    }
}
