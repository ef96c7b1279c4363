/*
 * Adds up finder results over time: auctions evaluated, opportunities accepted and per-reason
 * rejection counts. Every method synchronizes on the ledger, so a snapshot takes its totals,
 * counts and top-five summary from one state. Snapshot then derives rejection totals and
 * percentages from those captured values.
 */
package dev.elbelia.independent;

import java.util.EnumMap;
import java.util.Map;

/** Thread-safe aggregate of finder rejection reasons. */
final class RejectionLedger {
    private final EnumMap<IndependentFlipFinder.Rejection, Long> counts =
            new EnumMap<>(IndependentFlipFinder.Rejection.class);
    private long evaluated;
    private long accepted;

    synchronized void record(IndependentFlipFinder.Result result) {
        evaluated += result.evaluatedAuctions();
        accepted += result.opportunities().size();
        // merge adds onto any existing count; a reason never seen has no entry rather than a zero.
        result.rejections()
                .forEach((reason, count) -> counts.merge(reason, count.longValue(), Long::sum));
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(evaluated, accepted, Map.copyOf(counts), summary(5));
    }

    synchronized void reset() {
        counts.clear();
        evaluated = 0;
        accepted = 0;
    }

    synchronized String summary(int limit) {
        // Counts are sorted highest first, and the sort is stable, so ties keep enum order. The
        // limit is clamped to 1..20: a limit of 0 still shows one reason, and 50 shows at most 20.
        // An empty map gives "none recorded".
        return counts.entrySet().stream()
                .sorted(Map.Entry.<IndependentFlipFinder.Rejection, Long>comparingByValue()
                        .reversed())
                .limit(Math.clamp(limit, 1, 20))
                .map(entry -> IndependentFlipFinder.reasonText(entry.getKey())
                        + " " + entry.getValue())
                .reduce((left, right) -> left + " • " + right)
                .orElse("none recorded");
    }

    record Snapshot(
            long evaluated,
            long accepted,
            Map<IndependentFlipFinder.Rejection, Long> counts,
            String summary) {
        /**
         * Sums every reason count; since one auction can carry several reasons, this can exceed
         * evaluated minus accepted.
         */
        long rejectedDecisions() {
            return counts.values().stream().mapToLong(Long::longValue).sum();
        }

        double acceptancePercent() {
            // Example: 3 accepted out of 200 evaluated gives 1.5.
            return evaluated == 0 ? 0 : accepted * 100.0 / evaluated;
        }

        /**
         * A single auction can carry several rejection reasons, so the reason count can be larger
         * than the number of rejected auctions. The coverage value is capped at 100%.
         */
        double explainedPercent() {
            // Example: 200 evaluated, 3 accepted, 250 reasons gives 250 * 100 / 197 ≈ 126.9,
            // capped to 100. When every auction is accepted, the divisor is floored at 1 rather
            // than 0.
            return evaluated == 0
                    ? 100.0
                    : Math.min(
                            100.0,
                            rejectedDecisions()
                                    * 100.0
                                    / Math.max(1L, evaluated - accepted));
        }
    }
}
