package dev.elbelia.flips;

/**
 * Auction-house costs of reselling an item at a target price. The BIN listing fee is 1% below
 * 10,000,000 coins, 2% from 10,000,000 and 2.5% from 100,000,000. Claiming the coins of a sale of
 * 1,000,000 or more costs another 1%, which Derpy as mayor quadruples. For example, a target of
 * 1,000,000 costs 10,000 + 10,000 = 20,000 (2%).
 */
public final class AuctionTaxCalculator {
    private AuctionTaxCalculator() {}

    public static long estimatedFees(long targetPrice, boolean derpy) {
        if (targetPrice <= 0L) return 0L;
        // The thresholds are inclusive: a target of exactly 10,000,000 pays 2%.
        double listingRate = targetPrice >= 100_000_000L ? 0.025D : targetPrice >= 10_000_000L ? 0.02D : 0.01D;
        double claimRate = targetPrice >= 1_000_000L ? (derpy ? 0.04D : 0.01D) : 0.0D;
        // Each part is rounded on its own. For example, 1,000,000 with Derpy costs 10,000 + 40,000
        // = 50,000.
        return Math.round(targetPrice * listingRate) + Math.round(targetPrice * claimRate);
    }
}
