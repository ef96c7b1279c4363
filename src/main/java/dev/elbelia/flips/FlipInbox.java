/*
 * Decides which offered flips are shown and keeps a record of every decision. offer applies its
 * checks in a fixed order: paused, stale, duplicate auction, the money and item filters, then the
 * per-item cooldown. It counts each outcome. Accepted flips enter a capped queue and a 200-entry
 * history, and every result, accepted or not, enters a 500-entry decision log used for search. The
 * queue is stored unsorted; top and trimQueue order it with a comparator built from the current
 * sort and ranking weights, so changing either changes the view without touching the stored flips.
 * Settings updates refilter the queue but leave history and the duplicate and cooldown maps as
 * they are.
 */
package dev.elbelia.flips;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The live flip queue. The finder and the hosted feed offer flips on their own threads and the UI
 * reads every frame, so every method locks the inbox and every list returned is a copy.
 */
public final class FlipInbox {
    /**
     * When a cap is exceeded, the oldest entries at the tail are removed first.
     */
    private static final int HISTORY_LIMIT = 200;
    private static final int DECISION_LIMIT = 500;

    public enum Sort { QUALITY, NET_PROFIT, ROI, FASTEST_SALE, LOWEST_RISK, NEWEST }

    /**
     * The four counters run from construction and are never reset, not by clear or clearHistory
     * either. queueSize and historySize are the live sizes.
     */
    public record Stats(long accepted, long filtered, long duplicates, long stale, int queueSize, int historySize) {}

    public record SessionSummary(int accepted, long totalExpectedProfit, long averageExpectedProfit,
                                 long bestExpectedProfit, double averageRoi, double averageConfidence,
                                 double averageRisk, int completedSaleFlips, int activeMarketFlips) {}

    /** decision is ACCEPTED, FILTERED, DUPLICATE, STALE or PAUSED; reason says which rule decided. */
    public record Result(boolean accepted, String decision, String reason, FlipOpportunity opportunity) {}

    /**
     * Kept in insertion order; only top and trimQueue sort it.
     */
    private final List<FlipOpportunity> queue = new ArrayList<>();
    private final Deque<FlipOpportunity> history = new ArrayDeque<>();
    private final Deque<Result> decisions = new ArrayDeque<>();
    /**
     * Time of the last acceptance per exact auction id and per exact item name. dismiss and clear
     * leave these maps alone, so a dismissed flip offered again inside the duplicate window is
     * still DUPLICATE.
     */
    private final Map<String, Instant> acceptedIds = new HashMap<>();
    private final Map<String, Instant> acceptedItems = new HashMap<>();
    private FlipSettings settings;
    private FlipRankingSettings ranking;
    private Sort sort = Sort.QUALITY;
    private boolean paused;
    /**
     * PAUSED decisions are counted in none of these.
     */
    private long accepted;
    private long filtered;
    private long duplicates;
    private long stale;

    public FlipInbox(FlipSettings settings, FlipRankingSettings ranking) {
        this.settings = settings.validated();
        this.ranking = ranking.validated();
    }

    /** Decides one flip: stale, then duplicate, then the filters; an accepted flip joins the queue. */
    public synchronized Result offer(FlipOpportunity flip) {
        // Taken once, so the age, duplicate and cooldown checks all measure against the same
        // instant.
        Instant now = Instant.now();
        Result result;
        if (paused) {
            result = new Result(false, "PAUSED", "flip feed paused", flip);
        } else if (Duration.between(flip.receivedAt(), now).toSeconds() > settings.maximumAgeSeconds()) {
            stale++;
            result = new Result(false, "STALE", "older than " + settings.maximumAgeSeconds() + "s", flip);
        } else if (within(acceptedIds.get(flip.auctionId()), now, settings.duplicateWindowSeconds())) {
            duplicates++;
            result = new Result(false, "DUPLICATE", "already shown", flip);
        } else {
            String reason = filterReason(flip, settings);
            // The cooldown is only consulted once the filters pass, and it reports as FILTERED,
            // not as DUPLICATE.
            if (reason == null && within(acceptedItems.get(flip.itemName()), now, settings.perItemCooldownSeconds())) {
                reason = "item cooldown " + settings.perItemCooldownSeconds() + "s";
            }
            if (reason != null) {
                filtered++;
                result = new Result(false, "FILTERED", reason, flip);
            } else {
                accepted++;
                // The new acceptance time restarts both the duplicate window for this auction and
                // the cooldown for this item name.
                acceptedIds.put(flip.auctionId(), now);
                acceptedItems.put(flip.itemName(), now);
                // Any older queued copy of the same auction, possible once its duplicate window
                // has run out, is replaced rather than listed twice.
                queue.removeIf(queued -> queued.auctionId().equals(flip.auctionId()));
                queue.add(flip);
                // If the new flip ranks last, the trim can remove it from the queue again, while
                // it still counts as accepted and still enters history.
                trimQueue();
                history.addFirst(flip);
                while (history.size() > HISTORY_LIMIT) history.removeLast();
                result = new Result(true, "ACCEPTED", "passed filters", flip);
            }
        }
        // Every result, including PAUSED, is logged newest first.
        decisions.addFirst(result);
        while (decisions.size() > DECISION_LIMIT) decisions.removeLast();
        return result;
    }

    /** The money and item rules of the settings; null when the flip passes them all. */
    static String filterReason(FlipOpportunity flip, FlipSettings s) {
        // Keywords are matched as substrings of the lower-cased name, so they only match when they
        // are stored in lower case.
        String name = flip.itemName().toLowerCase(Locale.ROOT);
        // The first failing rule is the one reported. For example, a profit of 80,000 against a
        // minimum of 100,000 gives "profit below 100000".
        if (flip.netProfit() < s.minimumNetProfit()) return "profit below " + s.minimumNetProfit();
        if (flip.roiPercent() < s.minimumRoiPercent()) return "ROI below " + s.minimumRoiPercent() + "%";
        // A limit of zero turns this rule off; the same holds for minimum worth and sell hours.
        if (s.maximumPurchasePrice() > 0L && flip.purchasePrice() > s.maximumPurchasePrice()) return "over budget";
        if (s.minimumEstimatedWorth() > 0L && flip.targetPrice() < s.minimumEstimatedWorth()) return "worth below " + s.minimumEstimatedWorth();
        if (flip.confidencePercent() < s.minimumConfidencePercent()) return "confidence below " + s.minimumConfidencePercent() + "%";
        if (flip.riskPercent() > s.maximumRiskPercent()) return "risk above " + s.maximumRiskPercent() + "%";
        if (s.maximumEstimatedSellHours() > 0.0D && flip.estimatedSellHours() > s.maximumEstimatedSellHours()) return "sells slower than " + s.maximumEstimatedSellHours() + "h";
        // The blacklist is checked before the include list, so a name on both is rejected as
        // blacklisted.
        for (String keyword : s.excludeKeywords()) {
            if (name.contains(keyword)) return "blacklisted: " + keyword;
        }
        if (!s.includeKeywords().isEmpty() && s.includeKeywords().stream().noneMatch(name::contains)) return "no include keyword";
        // The flip's category and rarity are upper-cased before lookup, so both lists must hold
        // upper-case values.
        if (!s.categories().isEmpty() && !s.categories().contains(flip.category().toUpperCase(Locale.ROOT))) return "category " + flip.category();
        if (!s.rarities().isEmpty() && !s.rarities().contains(flip.rarity().toUpperCase(Locale.ROOT))) return "rarity " + flip.rarity();
        return null;
    }

    private static boolean within(Instant last, Instant now, int seconds) {
        // False for an id or item never accepted. The window is strict: with 30 seconds, 29.9 s
        // reads as 29 and is inside, while exactly 30 s is outside.
        return last != null && Duration.between(last, now).toSeconds() < seconds;
    }

    /** New settings also refilter the current queue, so a new blacklist entry hides queued flips too. */
    public synchronized void updateSettings(FlipSettings value) {
        // Only the money and item rules are reapplied to the queue; age and cooldown are not
        // rechecked. The trim follows because the queue size may have shrunk.
        settings = value.validated();
        queue.removeIf(flip -> filterReason(flip, settings) != null);
        trimQueue();
    }

    public synchronized void updateRankingSettings(FlipRankingSettings value) {
        // The new weights take effect on the next top or trim; the queue is not re-trimmed here.
        ranking = value.validated();
    }

    public synchronized FlipSettings settings() {
        return settings;
    }

    public synchronized void setSort(Sort value) {
        sort = value;
    }

    public synchronized Sort sort() {
        return sort;
    }

    public synchronized void setPaused(boolean value) {
        paused = value;
    }

    public synchronized boolean paused() {
        return paused;
    }

    /**
     * Returns the new state: true means the feed is now paused.
     */
    public synchronized boolean togglePaused() {
        paused = !paused;
        return paused;
    }

    /**
     * Empties only the queue; history, the decision log, the counters and the duplicate and
     * cooldown maps stay.
     */
    public synchronized void clear() {
        queue.clear();
    }

    public synchronized void clearHistory() {
        history.clear();
        decisions.clear();
    }

    /** True when a queued flip with this auction id (dashes and case ignored) was removed. */
    public synchronized boolean dismiss(String auctionId) {
        // "ABC-def" and "abcdef" match. A null id becomes "", which only matches a flip whose id
        // is empty after normalizing.
        String id = auctionId == null ? "" : auctionId.replace("-", "").toLowerCase(Locale.ROOT);
        return queue.removeIf(flip -> flip.auctionId().replace("-", "").toLowerCase(Locale.ROOT).equals(id));
    }

    /** The queue in the chosen order, best first. */
    public synchronized List<FlipOpportunity> top() {
        // Builds a fresh sorted list on every call, in the current sort and ranking.
        return queue.stream().sorted(comparator()).toList();
    }

    /** Accepted flips, newest first. */
    public synchronized List<FlipOpportunity> history() {
        return List.copyOf(history);
    }

    public synchronized Stats stats() {
        return new Stats(accepted, filtered, duplicates, stale, queue.size(), history.size());
    }

    /** Figures over the accepted-flip history; SOLD_ sources count as completed-sale models. */
    public synchronized SessionSummary sessionSummary() {
        int count = history.size();
        // With an empty history, the sum, the best and every average come out as 0.
        long total = history.stream().mapToLong(FlipOpportunity::netProfit).sum();
        long best = history.stream().mapToLong(FlipOpportunity::netProfit).max().orElse(0L);
        int sold = (int) history.stream().filter(flip -> flip.valuationSource().startsWith("SOLD_")).count();
        // The average uses integer division, which truncates: 250,001 over 2 flips gives 125,000.
        // Flips whose source lacks the SOLD_ prefix count as active-market.
        return new SessionSummary(count, total, count == 0 ? 0L : total / count, best,
                history.stream().mapToDouble(FlipOpportunity::roiPercent).average().orElse(0.0D),
                history.stream().mapToInt(FlipOpportunity::confidencePercent).average().orElse(0.0D),
                history.stream().mapToInt(FlipOpportunity::riskPercent).average().orElse(0.0D),
                sold, count - sold);
    }

    /** The newest decisions whose item, auction id, decision or reason contains the query. */
    public synchronized List<Result> searchDecisions(String query, int limit) {
        // An empty or null query matches everything and returns the newest decisions up to the
        // limit. A negative limit returns nothing.
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        return decisions.stream()
                .filter(result -> needle.isEmpty()
                        || (result.opportunity().itemName() + " " + result.opportunity().auctionId() + " "
                        + result.decision() + " " + result.reason()).toLowerCase(Locale.ROOT).contains(needle))
                .limit(Math.max(0, limit))
                .toList();
    }

    private Comparator<FlipOpportunity> comparator() {
        // The weights are captured once, so a single sort uses one consistent set.
        FlipRankingSettings weights = ranking;
        return switch (sort) {
            // Highest score first. FASTEST_SALE sorts ascending by hours, and LOWEST_RISK breaks
            // ties by higher net profit.
            case QUALITY -> Comparator.comparingDouble(weights::score).reversed();
            case NET_PROFIT -> Comparator.comparingLong(FlipOpportunity::netProfit).reversed();
            case ROI -> Comparator.comparingDouble(FlipOpportunity::roiPercent).reversed();
            case FASTEST_SALE -> Comparator.comparingDouble(FlipOpportunity::estimatedSellHours);
            case LOWEST_RISK -> Comparator.comparingInt(FlipOpportunity::riskPercent)
                    .thenComparing(Comparator.comparingLong(FlipOpportunity::netProfit).reversed());
            case NEWEST -> Comparator.comparing(FlipOpportunity::receivedAt).reversed();
        };
    }

    /** Over capacity, the flips that rank last in the chosen order leave first. */
    private void trimQueue() {
        if (queue.size() <= settings.queueSize()) return;
        // Keeps the first queueSize flips in comparator order. The queue is then stored in that
        // sorted order until the next add.
        List<FlipOpportunity> kept = queue.stream().sorted(comparator()).limit(settings.queueSize()).toList();
        queue.clear();
        queue.addAll(kept);
    }
}
