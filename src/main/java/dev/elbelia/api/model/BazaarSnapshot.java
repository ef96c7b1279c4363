/*
 * Immutable bazaar quote for one product, with derived spread figures and a timestamp parser that
 * never throws.
 */
package dev.elbelia.api.model;

import java.time.Instant;

public record BazaarSnapshot(
        String productId,
        double buyPrice,
        long buyVolume,
        long buyMovingWeek,
        int buyOrdersCount,
        double sellPrice,
        long sellVolume,
        long sellMovingWeek,
        int sellOrdersCount,
        String timeStamp
) {
    public double spread() {
        return Math.max(0, sellPrice - buyPrice);
    }

    public double spreadPercent() {
        // Percent of buyPrice, e.g. buy 100 and sell 112 give 12.0; zero when buyPrice is not
        // positive.
        return buyPrice <= 0 ? 0 : (spread() / buyPrice) * 100.0D;
    }

    public Instant timestampOrEpoch() {
        try {
            return Instant.parse(timeStamp);
        } catch (Exception ignored) {
            return Instant.EPOCH;
        }
    }
}
