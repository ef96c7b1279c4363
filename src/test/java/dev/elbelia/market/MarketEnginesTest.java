/*
 * Tests the four market engines with hand-built snapshots: confidence scoring, risk levels, price
 * evaluation with penalties, and profit with fees and break-even.
 */
package dev.elbelia.market;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MarketEnginesTest {
    private static MarketSnapshot snapshot(double lowest, double second, double median, double average, int sales,
                                           double perDay, int listings, double cv, long ageMinutes) {
        // Parameters run lowest, second-lowest, median, average, sales, sales per day, listings,
        // coefficient of variation, a fixed one-hour duration and the snapshot age in minutes.
        return new MarketSnapshot(lowest, second, median, average, sales, perDay, listings, cv, Duration.ofHours(1), Duration.ofMinutes(ageMinutes));
    }

    @Test
    void confidenceRewardsLiquidStableFreshMarkets() {
        ConfidenceEngine engine = new ConfidenceEngine();
        // A liquid, stable, fresh market scores 85. No sales or listings, a coefficient of
        // variation of 2 and a 600-minute age score 0.
        assertEquals(85, engine.score(snapshot(100, 101, 100, 100, 40, 10, 20, 0, 0)));
        assertEquals(0, engine.score(snapshot(100, 101, 100, 300, 0, 0, 0, 2, 600)));
    }

    @Test
    void riskLevelsFollowThePointThresholds() {
        MarketRiskEngine engine = new MarketRiskEngine();
        assertEquals(MarketRiskEngine.Level.LOW, engine.assess(snapshot(100, 101, 100, 100, 10, 2, 5, 0.1, 1)).level());
        // One sale and a 20-minute age give MEDIUM with two reasons.
        MarketRiskEngine.Assessment medium = engine.assess(snapshot(100, 101, 100, 100, 1, 2, 5, 0.1, 20));
        assertEquals(MarketRiskEngine.Level.MEDIUM, medium.level());
        assertEquals(2, medium.reasons().size());
        // A 60 to 140 spread between the lowest and second-lowest prices, with a coefficient of
        // variation of 0.5, gives HIGH.
        assertEquals(MarketRiskEngine.Level.HIGH, engine.assess(snapshot(60, 140, 100, 100, 1, 2, 5, 0.5, 1)).level());
    }

    @Test
    void priceEvaluationAppliesPenaltiesAndPressure() {
        PriceEvaluationEngine engine = new PriceEvaluationEngine();
        PriceEvaluationEngine.Evaluation liquid = engine.evaluate(snapshot(130, 140, 100, 100, 10, 2, 11, 0.1, 0));
        // With 11 listings, a median of 100 and a lowest price of 130, the estimate comes out at
        // 102.
        assertEquals(102.0, liquid.finalEstimate(), 1e-9);
        PriceEvaluationEngine.Evaluation thin = engine.evaluate(snapshot(90, 95, 0, 120, 1, 0.5, 1, 0.35, 0));
        // A median of 0 is unusable, so the base falls back to the lowest price, 90.
        assertEquals(90.0, thin.baseMedian(), 1e-9);
        // Two penalties of 3.5% and 2.5% of 90 leave 90 − 3.15 − 2.25 = 84.6.
        assertEquals(90 - 90 * 0.035 - 90 * 0.025, thin.finalEstimate(), 1e-9);
    }

    @Test
    void profitCountsBothRatesOnTheSaleAndRejectsNegatives() {
        ProfitCalculator.Result result = new ProfitCalculator().calculate(100, 200, 0.01, 0.01);
        // Both 1% rates apply to the 200 sale price: 200 × 0.02 = 4. The profit is 200 − 100 − 4 =
        // 96, which is 96% of the 100 cost.
        assertEquals(4.0, result.fees(), 1e-9);
        assertEquals(96.0, result.profit(), 1e-9);
        assertEquals(96.0, result.roiPercent(), 1e-9);
        // Break-even is the price that leaves 100 after the 2% fees: 100 / 0.98 ≈ 102.04.
        assertEquals(100 / 0.98, result.breakEvenSalePrice(), 1e-9);
        // A negative purchase price throws instead of giving a result.
        assertThrows(IllegalArgumentException.class, () -> new ProfitCalculator().calculate(-1, 1, 0, 0));
    }
}
