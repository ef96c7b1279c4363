/*
 * Turns a FlipSettings value into text for display. describe packs every filter into one
 * bullet-separated line, and warnings gives a plain sentence for each setting past a fixed
 * threshold. Both depend only on the settings passed in.
 */
package dev.elbelia.flips;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Explains the filters in one line and warns about settings restrictive enough to hide most flips. */
public final class FlipSettingsAudit {
    /**
     * Groups thousands, so 1234567 prints as 1,234,567, using the default locale's grouping sign.
     */
    private static final DecimalFormat COINS = new DecimalFormat("#,###");

    private FlipSettingsAudit() {}

    public static String describe(FlipSettings s) {
        // Budget and sell time print "any" when zero, matching their off meaning, while worth
        // prints its number even at zero. The blacklist part shows how many exclude keywords there
        // are, not the words themselves. With the defaults the line starts profit>=100,000 •
        // ROI>=5.0% • confidence>=60% • risk<=50%.
        return String.format(Locale.ROOT,
                "profit>=%s • ROI>=%.1f%% • confidence>=%d%% • risk<=%d%% • samples>=%d • sales/day>=%.1f • volatility<=%.0f%% • budget=%s • worth>=%s • sell<=%s • age<=%ds • queue=%d • exact=%s • active-market=%s • blacklist=%d",
                COINS.format(s.minimumNetProfit()), s.minimumRoiPercent(), s.minimumConfidencePercent(),
                s.maximumRiskPercent(), s.minimumSoldSamples(), s.minimumSalesPerDay(), s.maximumVolatilityPercent(),
                s.maximumPurchasePrice() > 0L ? COINS.format(s.maximumPurchasePrice()) : "any",
                COINS.format(s.minimumEstimatedWorth()),
                s.maximumEstimatedSellHours() > 0.0D ? String.format(Locale.ROOT, "%.0fh", s.maximumEstimatedSellHours()) : "any",
                s.maximumAgeSeconds(), s.queueSize(), s.exactMatchingOnly() ? "on" : "off",
                s.allowActiveMarketBootstrap() ? "on" : "off", s.excludeKeywords().size());
    }

    public static List<String> warnings(FlipSettings s) {
        // An empty list means no setting crossed a threshold; entries keep the order of the checks
        // below.
        List<String> warnings = new ArrayList<>();
        if (s.minimumNetProfit() >= 5_000_000L) warnings.add("minimum profit of " + COINS.format(s.minimumNetProfit()) + " leaves very few flips");
        if (s.minimumRoiPercent() >= 50.0D) warnings.add("minimum ROI of " + s.minimumRoiPercent() + "% is rarely reached");
        if (s.minimumConfidencePercent() >= 85) warnings.add("confidence of " + s.minimumConfidencePercent() + "% or more is rarely reached");
        if (s.maximumRiskPercent() <= 20) warnings.add("risk capped at " + s.maximumRiskPercent() + "% rejects most markets");
        if (s.minimumSoldSamples() >= 20) warnings.add(s.minimumSoldSamples() + " completed sales per item takes a long warm-up");
        if (s.minimumSalesPerDay() >= 10.0D) warnings.add(s.minimumSalesPerDay() + " sales per day allows only the busiest items");
        // Only a set budget counts: with a budget of 50,000 and a minimum profit of 100,000 the
        // warning appears, and with a budget of 0 it never does.
        if (s.maximumPurchasePrice() > 0L && s.maximumPurchasePrice() < s.minimumNetProfit()) warnings.add("the budget is below the minimum profit");
        if (s.maximumEstimatedSellHours() > 0.0D && s.maximumEstimatedSellHours() < 2.0D) warnings.add("a sell time under 2 hours allows only the busiest items");
        if (!s.includeKeywords().isEmpty()) warnings.add("only items matching " + String.join(", ", s.includeKeywords()) + " are shown");
        if (!s.categories().isEmpty()) warnings.add("only the categories " + String.join(", ", s.categories()) + " are shown");
        if (!s.rarities().isEmpty()) warnings.add("only the rarities " + String.join(", ", s.rarities()) + " are shown");
        return warnings;
    }
}
