/*
 * Immutable bundle of market statistics that the confidence, risk and price evaluation engines
 * read.
 */
package dev.elbelia.market;

import java.time.Duration;

public record MarketSnapshot(
        double lowestBin,
        double secondBin,
        double medianSold,
        double averageSold,
        int recentSales,
        double salesPerDay,
        int listingCount,
        double coefficientOfVariation,
        Duration medianSellTime,
        Duration dataAge) {}
