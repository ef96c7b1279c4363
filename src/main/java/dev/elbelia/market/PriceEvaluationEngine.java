package dev.elbelia.market;

import java.util.List;

/** Deterministic valuation engine built from local market inputs. */
public final class PriceEvaluationEngine {
    /** Fraction of the base removed when fewer than one sale per day is recorded. */
    public static final double LOW_LIQUIDITY_PENALTY = 0.035;

    /** Maximum penalty applied for price volatility. */
    public static final double HIGH_VOLATILITY_PENALTY = 0.025;

    /** Maximum listing pressure adjustment as a fraction of the base estimate. */
    public static final double LISTING_PRESSURE_CAP = 0.02;

    public Evaluation evaluate(MarketSnapshot s) {
        // Without a positive median, the base is the smaller positive value of lowest BIN and
        // average sold, or 0 if neither is positive.
        double base = s.medianSold() > 0 ? s.medianSold() : positiveMinimum(s.lowestBin(), s.averageSold());
        double liquidity = s.salesPerDay() < 1.0 ? -base * LOW_LIQUIDITY_PENALTY : 0;
        // The volatility penalty starts above a CV of 0.10, at 1% of base per 0.10 of CV. It
        // reaches the 2.5% cap at a CV of 0.35.
        double volatility = -base * Math.min(HIGH_VOLATILITY_PENALTY,
                Math.max(0, s.coefficientOfVariation() - 0.10) * 0.10);
        // This adjustment only raises the estimate. For example, base 100, lowest BIN 130 and more
        // than ten listings give min(2, 3) = 2.
        double pressure = s.listingCount() > 10
                ? Math.min(base * LISTING_PRESSURE_CAP, Math.max(0, s.lowestBin() - base) * 0.10)
                : 0;
        // The estimate is floored at zero.
        double estimate = Math.max(0, base + liquidity + volatility + pressure);
        return new Evaluation(base, liquidity, volatility, pressure, estimate, List.of(
                "ElbeLia estimate using local market inputs",
                "Deterministic local calculation; not profit certainty"
        ));
    }

    private static double positiveMinimum(double a, double b) {
        if (a <= 0) return Math.max(0, b);
        if (b <= 0) return a;
        return Math.min(a, b);
    }

    public record Evaluation(
            double baseMedian,
            double liquidityAdjustment,
            double volatilityAdjustment,
            double listingPressureAdjustment,
            double finalEstimate,
            List<String> explanations) {}
}
