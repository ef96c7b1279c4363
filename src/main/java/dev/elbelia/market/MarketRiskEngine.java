/*
 * Rates a snapshot's risk by adding points for each triggered check, up to 13. At least 7 points
 * is HIGH and at least 3 is MEDIUM. Example: few sales (3) plus stale data (2) gives 5, which is
 * MEDIUM.
 */
package dev.elbelia.market;

import java.util.ArrayList;
import java.util.List;

public final class MarketRiskEngine {
    public Assessment assess(MarketSnapshot s) {
        int points = 0;
        ArrayList<String> reasons = new ArrayList<>();
        if (s.recentSales() < 3) {
            points += 3;
            reasons.add("Only a few recorded sales in seven days");
        }
        if (s.coefficientOfVariation() > .25) {
            points += 3;
            reasons.add("Price volatility is unusually high");
        }
        // This check is skipped when the lowest BIN is zero, which avoids dividing by zero.
        if (s.lowestBin() > 0 && s.secondBin() / s.lowestBin() > 1.35) {
            points += 3;
            reasons.add("Large first-to-second BIN gap");
        }
        if (s.medianSold() > 0 && s.lowestBin() < s.medianSold() * .70) {
            points += 2;
            reasons.add("Lowest BIN is far below the sold median");
        }
        if (s.dataAge().toMinutes() > 15) {
            points += 2;
            reasons.add("Market data is stale");
        }
        return new Assessment(points >= 7 ? Level.HIGH : points >= 3 ? Level.MEDIUM : Level.LOW,
                List.copyOf(reasons));
    }

    public enum Level {LOW, MEDIUM, HIGH}

    public record Assessment(Level level, List<String> reasons) {}
}
