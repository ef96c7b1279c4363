/*
 * Scans auction-house snapshots for BIN listings priced below an estimated resale value and
 * returns ranked opportunities plus a tally of why every other candidate was dropped. analyze
 * takes a full snapshot and indexes live BIN listings under exact, structural and base sale keys.
 * It then passes the candidates to evaluate, which asks estimate for a target price and applies
 * the repeated-hit guard, fee-adjusted profit, ROI, worth, budget and competition filters.
 * estimate tries completed-sale history at the exact key, then the structural key, then the base
 * key, and falls back to a guarded estimate from live listings alone. analyzePageZero needs a
 * prior analyze, because it reuses the cached index and the seen set built there.
 */
package dev.elbelia.independent;

import dev.elbelia.flips.AuctionTaxCalculator;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Finds underpriced BIN auctions.
 *
 * <p>Completed-sale mode needs enough verified sales, sufficient volume, stable prices, fresh
 * trades and a resale cap below recent trades. Active-exit mode is a guarded fallback that
 * requires a dense cohort of live listings from multiple sellers and price levels, with the
 * target capped below its low end.</p>
 */
public final class IndependentFlipFinder {
    /**
     * On the first full scan only auctions that started in the last 5 × 60 × 1000 = 300,000 ms
     * before the snapshot time are candidates.
     */
    private static final long FIRST_SCAN_WINDOW_MILLIS = 5L * 60L * 1000L;

    private final MarketSaleHistory history;
    private final Supplier<FlipSettings> settings;
    /**
     * Read once per evaluate pass and handed to the fee calculator, so every candidate in a pass
     * uses the same fee mode.
     */
    private final BooleanSupplier derpy;
    /**
     * Assessed before an opportunity is accepted and updated only after acceptance, so rejected
     * candidates never add hits.
     */
    private final RepeatedHitGuard repeatedHits = new RepeatedHitGuard();
    private final FinderTelemetry telemetry = new FinderTelemetry();
    /**
     * Holds the uuids already examined. It is always replaced by an immutable copy and never
     * changed in place, which lets seenAuctionIds return it directly.
     */
    private Set<String> seen = Set.of();
    /**
     * Immutable index from the most recent analyze. analyzePageZero copies buckets out of it but
     * never writes back to it.
     */
    private ActiveMarkets cachedActive = ActiveMarkets.empty();
    /**
     * Stays false until the first analyze. It decides how candidates are picked and whether
     * analyzePageZero does any work.
     */
    private boolean initialized;

    /**
     * A candidate can collect several of these along the way, but recordRejection counts only one
     * primary reason per candidate.
     */
    public enum Rejection {
        MISSING_ID,
        NO_REFERENCE,
        TOO_FEW_SALES,
        LOW_VOLUME,
        VOLATILE_MARKET,
        UNSAFE_VARIANT,
        MANIPULATED_SALES,
        PRICE_SHOCK,
        EXTREME_DISCOUNT,
        NO_ACTIVE_EXIT,
        NOT_UNDERPRICED,
        BELOW_PROFIT,
        BELOW_ROI,
        BELOW_WORTH,
        OVER_BUDGET,
        LOW_CONFIDENCE,
        HIGH_RISK,
        HIGH_COMPETITION,
        STALE_AUCTION,
        FUTURE_AUCTION,
        STALE_SALES,
        LOW_LISTING_DIVERSITY,
        REPEATED_MARKET_HIT
    }

    /**
     * One row per rejected candidate, carrying its primary reason; each pass keeps at most 200
     * rows.
     */
    public record Rejected(String auctionId,
                           String itemName,
                           Rejection reason,
                           long purchasePrice) {
    }

    /**
     * As filled by evaluate, newAuctions and evaluatedAuctions both hold the candidate count, and
     * rejections maps each primary reason to how many candidates it stopped.
     */
    public record Result(List<FlipOpportunity> opportunities,
                         int newAuctions,
                         int indexedBins,
                         long analysisNanos,
                         int evaluatedAuctions,
                         Map<Rejection, Integer> rejections,
                         List<Rejected> rejected) {
        /**
         * Orders reasons by count, highest first, keeps three and joins them as "reason count"
         * with bullets. For example, TOO_FEW_SALES=5 and LOW_VOLUME=2 give "too few sales 5 • low
         * volume 2", and an empty map gives "none".
         */
        public String topRejections() {
            return rejections.entrySet().stream()
                    .sorted(Map.Entry.<Rejection, Integer>comparingByValue().reversed())
                    .limit(3)
                    .map(entry -> reasonText(entry.getKey()) + " " + entry.getValue())
                    .reduce((a, b) -> a + " • " + b)
                    .orElse("none");
        }
    }

    public IndependentFlipFinder(MarketSaleHistory history,
                                 Supplier<FlipSettings> settings,
                                 BooleanSupplier derpy) {
        this.history = history;
        this.settings = settings;
        this.derpy = derpy;
    }

    public synchronized boolean hasSeen(String auctionId) {
        return seen.contains(auctionId);
    }

    /**
     * Returns the stored immutable set itself.
     */
    public synchronized Set<String> seenAuctionIds() {
        return seen;
    }

    /**
     * The snapshot also carries how many keys the repeated-hit guard is tracking.
     */
    public synchronized FinderTelemetry.Snapshot telemetry() {
        return telemetry.snapshot(repeatedHits.trackedKeys());
    }

    public synchronized void resetTelemetry() {
        telemetry.reset();
    }

    /**
     * Rebuilds the live index from the whole snapshot, picks candidates, evaluates them, and only
     * afterwards replaces the cached index and the seen set.
     */
    public synchronized Result analyze(List<HypixelAuction> auctions,
                                       long snapshotUpdated,
                                       Instant detectedAt) {
        long started = System.nanoTime();
        ActiveMarkets active = ActiveMarkets.mutable();
        // Every uuid in the snapshot goes in here, including non-BIN listings, so the next pass
        // treats all of them as already seen.
        Set<String> current = new HashSet<>(Math.max(16, auctions.size() * 2));
        int bins = 0;
        for (HypixelAuction auction : auctions) {
            current.add(auction.uuid());
            // A listing stays out of the index if it is not BIN, has a non-positive price or a
            // blank exact key, ended at or before the snapshot time (an end of 0 counts as no
            // end), or starts more than 120,000 ms after it.
            if (!auction.bin() || auction.startingBid() <= 0L || auction.exactSaleKey().isBlank()
                    || auction.end() > 0L && auction.end() <= snapshotUpdated
                    || auction.start() > snapshotUpdated + 120_000L) {
                continue;
            }
            bins++;
            active.add(auction);
        }
        // Puts each bucket in ascending starting-bid order.
        active.sort();

        List<HypixelAuction> candidates = new ArrayList<>();
        if (!initialized) {
            // Math.max keeps the cutoff from going negative; for example, a snapshot time of
            // 1,000,000 gives a cutoff of 700,000.
            long cutoff = Math.max(0L, snapshotUpdated - FIRST_SCAN_WINDOW_MILLIS);
            for (HypixelAuction auction : auctions) {
                if (auction.bin() && auction.startingBid() > 0L && auction.start() >= cutoff) {
                    candidates.add(auction);
                }
            }
            initialized = true;
        } else {
            // Later passes take every positive-priced BIN auction whose uuid was absent from the
            // previous seen set, whatever its start time.
            for (HypixelAuction auction : auctions) {
                if (auction.bin() && auction.startingBid() > 0L && !seen.contains(auction.uuid())) {
                    candidates.add(auction);
                }
            }
        }

        // Candidates are judged against the index just built, before it becomes the cache.
        Result result = evaluate(candidates, active, bins, detectedAt, started);
        cachedActive = active.immutableCopy();
        // seen becomes exactly this snapshot's uuids, which drops page-zero ids that are no longer
        // listed.
        seen = Set.copyOf(current);
        return result;
    }

    /**
     * Page-zero refresh. Older-page neighbours are retained from the most recent full snapshot.
     * Returns an empty result until a full snapshot has been cached.
     */
    public synchronized Result analyzePageZero(List<HypixelAuction> newest,
                                               Instant detectedAt) {
        long started = System.nanoTime();
        // Needs a prior analyze whose index has at least one exact-key bucket; otherwise it
        // returns an all-empty result.
        if (!initialized || cachedActive.isEmpty()) {
            return new Result(List.of(), 0, 0, System.nanoTime() - started, 0, Map.of(), List.of());
        }

        ActiveMarkets merged = ActiveMarkets.mutable();
        List<HypixelAuction> candidates = new ArrayList<>();
        // Built on a copy, so additions are published in one assignment.
        Set<String> updatedSeen = new HashSet<>(seen);
        // Liveness here is judged against the detection time, because page-zero data has no
        // snapshot timestamp.
        long nowMillis = detectedAt.toEpochMilli();
        int bins = 0;
        for (HypixelAuction auction : newest) {
            if (!auction.bin() || auction.startingBid() <= 0L || auction.exactSaleKey().isBlank()
                    || auction.end() > 0L && auction.end() <= nowMillis
                    || auction.start() > nowMillis + 120_000L) {
                continue;
            }
            bins++;
            // Copies only the cached buckets that this listing's keys touch into merged, with the
            // fresh listing replacing any older copy. Each candidate's own markets are therefore
            // present, while unrelated keys are absent.
            merged.mergeAffected(auction, cachedActive);
            // Unlike analyze, only listings that pass the liveness filter become candidates here.
            if (!seen.contains(auction.uuid())) {
                candidates.add(auction);
                updatedSeen.add(auction.uuid());
            }
        }
        merged.sort();
        // seen is updated before evaluation and cachedActive is left as it was, so new listings
        // reach later page-zero passes only through their own merge.
        seen = Set.copyOf(updatedSeen);
        return evaluate(candidates, merged, bins, detectedAt, started);
    }

    private Result evaluate(List<HypixelAuction> candidates,
                            ActiveMarkets active,
                            int bins,
                            Instant detectedAt,
                            long started) {
        // Settings are fetched and validated once, so every candidate in the pass sees the same
        // thresholds.
        FlipSettings filters = settings.get().validated();
        boolean derpyNow = derpy.getAsBoolean();
        List<FlipOpportunity> found = new ArrayList<>();
        EnumMap<Rejection, Integer> rejected = new EnumMap<>(Rejection.class);
        List<Rejected> rejectedDetails = new ArrayList<>();
        for (HypixelAuction auction : candidates) {
            // Gathers every reason raised for this candidate, including reasons from failed
            // fallback routes; recordRejection reduces them to one.
            EnumMap<Rejection, Integer> candidateRejected = new EnumMap<>(Rejection.class);
            long nowMillis = detectedAt.toEpochMilli();
            // Treated as stale only if it ended more than 5,000 ms before detection, which leaves
            // a small allowance for clock skew.
            if (auction.end() > 0L && auction.end() < nowMillis - 5_000L) {
                reject(candidateRejected, Rejection.STALE_AUCTION);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            if (auction.start() > nowMillis + 120_000L) {
                reject(candidateRejected, Rejection.FUTURE_AUCTION);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            // A null estimate means every pricing route failed, and their reasons are already in
            // candidateRejected.
            Estimate estimate = estimate(auction, active, filters, detectedAt, candidateRejected);
            if (estimate == null) {
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            String repeatedKey = repeatedKey(auction);
            RepeatedHitGuard.Assessment repeated = repeatedHits.assess(
                    repeatedKey,
                    auction.startingBid(),
                    estimate.target(),
                    detectedAt);
            // When the guard asks for a price refresh, the cached sale history for both the exact
            // and the structural key is invalidated, so later stats calls for those keys start
            // again from history.
            if (repeated.refreshPriceBucket()) {
                history.invalidate(auction.exactSaleKey());
                history.invalidate(auction.structuralSaleKey());
                telemetry.priceRefresh();
            }
            if (!repeated.allowed()) {
                telemetry.repeatedBlock();
                reject(candidateRejected, Rejection.REPEATED_MARKET_HIT);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            // Guard penalties are applied after estimation, with confidence floored at 0 and risk
            // capped at 100, and then checked again against the settings.
            int adjustedConfidence = Math.max(0, estimate.confidence() - repeated.confidencePenalty());
            int adjustedRisk = Math.min(100, estimate.risk() + repeated.riskPenalty());
            if (adjustedConfidence < filters.minimumConfidencePercent()) {
                reject(candidateRejected, Rejection.LOW_CONFIDENCE);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            if (adjustedRisk > filters.maximumRiskPercent()) {
                reject(candidateRejected, Rejection.HIGH_RISK);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            // Fees are charged on the target sale price. If the target is 1,100,000, the fees
            // 22,000 and the bid 1,000,000, profit is 78,000 and ROI is 7.8%. The bid is always
            // positive here because candidate selection requires it, so the division is defined.
            long fees = AuctionTaxCalculator.estimatedFees(estimate.target(), derpyNow);
            long profit = estimate.target() - fees - auction.startingBid();
            double roi = profit * 100.0D / auction.startingBid();
            if (profit < filters.minimumNetProfit()) {
                reject(candidateRejected, Rejection.BELOW_PROFIT);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            if (roi < filters.minimumRoiPercent()) {
                reject(candidateRejected, Rejection.BELOW_ROI);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            // A zero setting turns off the worth check, and a zero budget turns off the budget
            // check.
            if (filters.minimumEstimatedWorth() > 0L
                    && estimate.target() < filters.minimumEstimatedWorth()) {
                reject(candidateRejected, Rejection.BELOW_WORTH);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            if (filters.maximumPurchasePrice() > 0L
                    && auction.startingBid() > filters.maximumPurchasePrice()) {
                reject(candidateRejected, Rejection.OVER_BUDGET);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            // Blocks only when both of these hold: at least 20 live comparables and at least 100%
            // ROI.
            if (filters.blockHighCompetition()
                    && estimate.activeComparables() >= 20
                    && roi >= 100.0D) {
                reject(candidateRejected, Rejection.HIGH_COMPETITION);
                recordRejection(auction, candidateRejected, rejected, rejectedDetails);
                continue;
            }
            String message = estimate.description()
                    + " • " + estimate.activeComparables() + " active comparables"
                    + (repeated.priorHits() > 0 ? " • repeated-key hits=" + repeated.priorHits() : "");
            // The estimate's target and source each fill two slots of the opportunity.
            found.add(new FlipOpportunity(
                    auction.uuid(),
                    auction.itemName(),
                    auction.exactSaleKey(),
                    auction.startingBid(),
                    estimate.target(),
                    estimate.target(),
                    profit,
                    roi,
                    estimate.source(),
                    message,
                    detectedAt,
                    adjustedConfidence,
                    adjustedRisk,
                    fees,
                    estimate.samples(),
                    estimate.salesPerDay(),
                    estimate.volatility(),
                    auction.category(),
                    auction.tier(),
                    estimate.source(),
                    estimate.activeComparables(),
                    estimate.estimatedSellHours()));
            repeatedHits.record(repeatedKey, auction.startingBid(), estimate.target(), detectedAt);
        }
        // Best ranking score first.
        found.sort(Comparator.comparingDouble(FlipOpportunity::rankingScore).reversed());
        Result result = new Result(
                List.copyOf(found),
                candidates.size(),
                bins,
                System.nanoTime() - started,
                candidates.size(),
                Map.copyOf(rejected),
                List.copyOf(rejectedDetails));
        telemetry.record(result);
        return result;
    }

    /**
     * Tries completed sales at the exact, structural and base keys in that order, then live
     * listings in the same order. Rejection reasons from routes whose evidence is broader than the
     * one that finally settles the outcome are merged into the caller's map only when no later
     * route succeeds.
     */
    private Estimate estimate(HypixelAuction target,
                              ActiveMarkets markets,
                              FlipSettings filters,
                              Instant now,
                              EnumMap<Rejection, Integer> rejected) {
        if (target.itemId().isBlank()) {
            reject(rejected, Rejection.MISSING_ID);
            return null;
        }
        // Multi-part items (complexity 2 or more) and items whose text looks collectible are
        // unsafe. Unsafe items never use the structural or base routes, and they need at least 12
        // sales.
        boolean unsafe = target.itemComplexity() >= 2 || looksCollectible(target);
        // The floor on required samples is 12 for unsafe items, 6 for complexity 1 and 4
        // otherwise; the larger of this floor and the setting applies.
        int complexitySamples = unsafe ? 12 : target.itemComplexity() == 1 ? 6 : 4;
        Estimate completed = completedEstimate(target,
                markets.exact(target.exactSaleKey()),
                history.stats(target.exactSaleKey(), now),
                "SOLD_EXACT",
                Math.max(filters.minimumSoldSamples(), complexitySamples),
                filters.minimumSalesPerDay(),
                filters,
                rejected);
        // An exact sold estimate is cross-checked against exact live listings only for items the
        // active bootstrap accepts; other items keep the sold estimate unchanged.
        if (completed != null) {
            return activeBootstrapSafe(target, unsafe)
                    ? corroborateWithActive(target,
                            markets.exact(target.exactSaleKey()),
                            filters,
                            completed,
                            "ACTIVE_ROBUST",
                            ActiveProfile.EXACT)
                    : completed;
        }
        // Structural rejections go into their own map. For complexity-0 items they are discarded
        // in favour of the base attempt's reasons, and otherwise they are merged after the base
        // step is skipped.
        if (!filters.exactMatchingOnly() && !unsafe) {
            EnumMap<Rejection, Integer> structuralRejected = new EnumMap<>(Rejection.class);
            completed = completedEstimate(target,
                    markets.structural(target.structuralSaleKey()),
                    history.stats(target.structuralSaleKey(), now),
                    "SOLD_STRUCTURAL",
                    Math.max(filters.minimumSoldSamples() * 2, target.itemComplexity() == 1 ? 12 : 8),
                    filters.minimumSalesPerDay(),
                    filters,
                    structuralRejected);
            if (completed != null) {
                return corroborateWithActive(target,
                        markets.structural(target.structuralSaleKey()),
                        filters,
                        completed,
                        "ACTIVE_STRUCTURAL",
                        ActiveProfile.STRUCTURAL);
            }
            // Only complexity-0 items fall back to the base key, which needs three times the
            // configured samples and at least 12.
            if (target.itemComplexity() == 0) {
                EnumMap<Rejection, Integer> baseRejected = new EnumMap<>(Rejection.class);
                completed = completedEstimate(target,
                        markets.base(target.baseSaleKey()),
                        history.stats(target.baseSaleKey(), now),
                        "SOLD_BASE",
                        Math.max(filters.minimumSoldSamples() * 3, 12),
                        filters.minimumSalesPerDay(),
                        filters,
                        baseRejected);
                if (completed != null) {
                    return corroborateWithActive(target,
                            markets.base(target.baseSaleKey()),
                            filters,
                            completed,
                            "ACTIVE_BASE",
                            ActiveProfile.BASE);
                }
                merge(rejected, baseRejected);
            } else {
                merge(rejected, structuralRejected);
            }
        }
        // The live-listing fallback runs only if the settings allow it and the item passes
        // activeBootstrapSafe. It climbs the same exact, structural, base ladder.
        if (filters.allowActiveMarketBootstrap() && activeBootstrapSafe(target, unsafe)) {
            EnumMap<Rejection, Integer> activeRejected = new EnumMap<>(Rejection.class);
            Estimate activeEstimate = activeEstimate(target,
                    markets.exact(target.exactSaleKey()),
                    filters,
                    activeRejected,
                    "ACTIVE_ROBUST",
                    ActiveProfile.EXACT);
            if (activeEstimate != null) return activeEstimate;
            if (!filters.exactMatchingOnly() && !unsafe) {
                EnumMap<Rejection, Integer> structuralRejected = new EnumMap<>(Rejection.class);
                activeEstimate = activeEstimate(target,
                        markets.structural(target.structuralSaleKey()),
                        filters,
                        structuralRejected,
                        "ACTIVE_STRUCTURAL",
                        ActiveProfile.STRUCTURAL);
                if (activeEstimate != null) return activeEstimate;
                if (target.itemComplexity() == 0) {
                    EnumMap<Rejection, Integer> baseRejected = new EnumMap<>(Rejection.class);
                    activeEstimate = activeEstimate(target,
                            markets.base(target.baseSaleKey()),
                            filters,
                            baseRejected,
                            "ACTIVE_BASE",
                            ActiveProfile.BASE);
                    if (activeEstimate != null) return activeEstimate;
                    merge(activeRejected, baseRejected);
                } else {
                    merge(activeRejected, structuralRejected);
                }
            }
            merge(rejected, activeRejected);
        }
        return null;
    }

    /**
     * Runs an active estimate quietly, discarding its rejections. If there is none, or the two
     * targets differ by more than 20% of the larger one, the sold estimate stands. Otherwise the
     * lower target is used, confidence rises by 6 and risk falls by 4. For example, a sold target
     * of 1,000,000 and an active target of 900,000 differ by 10%, giving a target of 900,000 and a
     * "10% target gap".
     */
    private Estimate corroborateWithActive(HypixelAuction target,
                                           List<HypixelAuction> active,
                                           FlipSettings filters,
                                           Estimate completed,
                                           String source,
                                           ActiveProfile profile) {
        Estimate activeEstimate = activeEstimate(target,
                active,
                filters,
                new EnumMap<>(Rejection.class),
                source,
                profile);
        if (activeEstimate == null) return completed;
        double disagreement = (double) Math.abs(completed.target() - activeEstimate.target())
                / Math.max(completed.target(), activeEstimate.target());
        if (disagreement > 0.20D) return completed;
        return new Estimate(
                Math.min(completed.target(), activeEstimate.target()),
                completed.samples(),
                completed.salesPerDay(),
                Math.max(completed.volatility(), activeEstimate.volatility()),
                Math.min(100, completed.confidence() + 6),
                Math.max(0, completed.risk() - 4),
                completed.source(),
                Math.max(completed.activeComparables(), activeEstimate.activeComparables()),
                Math.min(completed.estimatedSellHours(), activeEstimate.estimatedSellHours()),
                completed.description()
                        + " • two-finder agreement with " + source.toLowerCase(Locale.ROOT)
                        + " (" + Math.round(disagreement * 100.0D) + "% target gap)");
    }

    /**
     * Prices an item from live listings alone and demands a dense, diverse cohort. Thresholds take
     * the stricter of the profile value and the strict or normal mode floor.
     */
    private Estimate activeEstimate(HypixelAuction target,
                                    List<HypixelAuction> active,
                                    FlipSettings filters,
                                    EnumMap<Rejection, Integer> rejected,
                                    String source,
                                    ActiveProfile profile) {
        if (active == null) {
            reject(rejected, Rejection.NO_ACTIVE_EXIT);
            return null;
        }
        // Exits exclude the candidate itself and any non-positive bid, sorted from cheapest.
        List<HypixelAuction> exits = active.stream()
                .filter(value -> !value.uuid().equals(target.uuid()) && value.startingBid() > 0L)
                .sorted(Comparator.comparingLong(HypixelAuction::startingBid))
                .toList();
        // Only distinct non-blank seller ids count.
        long sellers = exits.stream()
                .map(HypixelAuction::auctioneer)
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .count();
        long priceLevels = exits.stream()
                .map(HypixelAuction::startingBid)
                .distinct()
                .count();
        // Strict mode applies when the user asks for at least 60% confidence and at most 50% risk.
        // For example, EXACT in normal mode needs 10 exits, 8 sellers and 3 levels, with spread 12
        // and upside 30; STRUCTURAL in strict mode needs 18 exits, 15 sellers and 5 levels, with
        // spread 7 and upside 20.
        boolean strict = filters.minimumConfidencePercent() >= 60
                && filters.maximumRiskPercent() <= 50;
        int requiredExits = Math.max(profile.exits(), strict ? 12 : 10);
        int requiredSellers = Math.max(profile.sellers(), strict ? 10 : 8);
        int requiredPriceLevels = Math.max(profile.priceLevels(), strict ? 4 : 3);
        double maximumSpread = Math.min(profile.maximumSpread(), strict ? 9.0D : 12.0D);
        double maximumUpside = Math.min(profile.maximumUpside(), strict ? 25.0D : 30.0D);
        if (exits.size() < requiredExits || sellers < requiredSellers) {
            reject(rejected, Rejection.NO_ACTIVE_EXIT);
            return null;
        }
        if (priceLevels < requiredPriceLevels) {
            reject(rejected, Rejection.LOW_LISTING_DIVERSITY);
            return null;
        }

        List<Long> prices = exits.stream().map(HypixelAuction::startingBid).sorted().toList();
        // Quartiles are taken by index into the sorted prices. With 12 prices, q25, the median and
        // q75 are at indexes 11/4=2, 11/2=5 and 33/4=8.
        long q25 = prices.get((prices.size() - 1) / 4);
        long median = prices.get((prices.size() - 1) / 2);
        long q75 = prices.get(((prices.size() - 1) * 3) / 4);
        // Spread is the interquartile range as a percentage of the median; for example, q25
        // 950,000, q75 1,030,000 and median 1,000,000 give 8%. A non-positive median yields 1000,
        // which exceeds any limit here because the limit is at most 12.
        double spread = median <= 0L ? 1_000.0D : (q75 - q25) * 100.0D / median;
        if (spread > Math.min(maximumSpread, filters.maximumVolatilityPercent())) {
            reject(rejected, Rejection.VOLATILE_MARKET);
            return null;
        }

        // The target stays below both q25 and the third-lowest listing.
        long thirdLowestExit = prices.get(Math.min(2, prices.size() - 1));
        // With q25 1,000,000 and a third-lowest exit of 980,000, the candidates are 970,000 and
        // 975,100, so the target is 970,000. When there are fewer than three exits, the highest
        // price is used in place of the third-lowest.
        long targetPrice = Math.min(
                (long) Math.floor(q25 * 0.97D),
                (long) Math.floor(thirdLowestExit * 0.995D));
        if (targetPrice <= target.startingBid()) {
            reject(rejected, Rejection.NOT_UNDERPRICED);
            return null;
        }
        // The gross upside must be at least 5% and at most the capped upside; anything above the
        // cap counts as an extreme discount rather than not underpriced.
        double gross = (targetPrice - target.startingBid()) * 100.0D / target.startingBid();
        if (gross < 5.0D || gross > maximumUpside) {
            reject(rejected, gross > maximumUpside ? Rejection.EXTREME_DISCOUNT : Rejection.NOT_UNDERPRICED);
            return null;
        }

        // Confidence starts at 60 (strict) or 54, gains up to 12 for surplus exits and up to 8 for
        // surplus sellers, and loses half the spread, capped at 72. For example, normal mode with
        // 14 exits, 10 sellers and spread 8 gives 54 + 4 + 2 − 4 = 56.
        int confidenceBase = strict ? 60 : 54;
        int confidence = Math.clamp(confidenceBase
                + Math.min(12, exits.size() - requiredExits)
                + (int) Math.min(8L, sellers - requiredSellers)
                - (int) Math.round(spread / 2.0D), 0, 72);
        // Risk adds the profile penalty and the rounded spread to a base of 24 or 30, plus 8 when
        // gross upside exceeds 25%. That extra is possible only under the normal-mode EXACT cap of
        // 30.
        int risk = Math.clamp((strict ? 24 : 30) + profile.riskPenalty()
                + (int) Math.round(spread)
                + (gross > 25.0D ? 8 : 0), 0, 100);
        if (confidence < filters.minimumConfidencePercent()) {
            reject(rejected, Rejection.LOW_CONFIDENCE);
            return null;
        }
        if (risk > filters.maximumRiskPercent()) {
            reject(rejected, Rejection.HIGH_RISK);
            return null;
        }

        // Zero samples and zero sales per day mark an estimate with no completed-sale evidence;
        // the sell time comes from the profile.
        return new Estimate(
                targetPrice,
                0,
                0.0D,
                spread,
                confidence,
                risk,
                source,
                exits.size(),
                profile.estimatedSellHours(),
                "Guarded active " + profile.label() + " cohort: " + exits.size()
                        + " listings from " + sellers + " sellers and " + priceLevels
                        + " price levels; q25=" + shortCoins(q25) + " median=" + shortCoins(median)
                        + "; upside capped at " + Math.round(maximumUpside)
                        + "%; no completed-sale claim");
    }

    private Estimate completedEstimate(HypixelAuction target,
                                       List<HypixelAuction> active,
                                       MarketSaleHistory.Stats sales,
                                       String source,
                                       int requiredSamples,
                                       double requiredDaily,
                                       FlipSettings filters,
                                       EnumMap<Rejection, Integer> rejected) {
        // High-value items need more sales: at least 12 from 20m, at least 16 from 100m.
        if (sales.median() >= 100_000_000L) {
            requiredSamples = Math.max(requiredSamples, 16);
        } else if (sales.median() >= 20_000_000L) {
            requiredSamples = Math.max(requiredSamples, 12);
        }
        // When too few sales remain but the excluded concentrated sales alone would have met the
        // requirement, the reason is reported as manipulation instead.
        if (sales.soldSamples() < requiredSamples) {
            reject(rejected, sales.excludedConcentrated() >= requiredSamples
                    ? Rejection.MANIPULATED_SALES
                    : Rejection.TOO_FEW_SALES);
            return null;
        }
        if (sales.salesPerDay() < requiredDaily) {
            reject(rejected, Rejection.LOW_VOLUME);
            return null;
        }
        // Old sales disqualify a key only when it also has fewer than 12 samples.
        if (sales.freshnessHours() > 72.0D && sales.soldSamples() < 12) {
            reject(rejected, Rejection.STALE_SALES);
            return null;
        }
        if (Math.abs(sales.trendPercent()) > 60.0D) {
            reject(rejected, Rejection.PRICE_SHOCK);
            return null;
        }
        // The limit is the larger of 85 and the setting, so settings below 85 do not tighten this
        // sold-sale check, whereas activeEstimate uses the smaller value.
        if (sales.volatilityPercent() > Math.max(85.0D, filters.maximumVolatilityPercent())) {
            reject(rejected, Rejection.VOLATILE_MARKET);
            return null;
        }

        List<Long> activePrices = otherPrices(target, active);
        int activeComparables = activePrices.size();
        // The sale floor is the lowest of six sale statistics, so one inflated measure cannot
        // raise the target.
        long soldFloor = Math.min(
                sales.lowerQuartile(),
                Math.min(sales.recentLowerQuartile(),
                        Math.min(sales.median(),
                                Math.min(sales.recentMedian(),
                                        Math.min(sales.recentThreeMedian(), sales.robustMean())))));
        // The buffer is 0.93 when volatility is above 45, 0.95 above 25, and 0.97 otherwise. For
        // example, a floor of 1,000,000 at volatility 30 buffers to 950,000.
        double resaleBuffer = sales.volatilityPercent() > 45.0D
                ? 0.93D
                : sales.volatilityPercent() > 25.0D ? 0.95D : 0.97D;
        long bufferedSold = (long) Math.floor(soldFloor * resaleBuffer);
        // With no other live listing, the exit is Long.MAX_VALUE and does not cap the target.
        // Otherwise the cheapest other listing times 0.985 caps it; for example, 960,000 gives
        // 945,600, which beats a buffered sold price of 950,000.
        int activeRank = activePrices.isEmpty() ? 0 : 1;
        long rankedActive = activeRank == 0 ? Long.MAX_VALUE : activePrices.getFirst();
        long activeExit = activeRank == 0 ? Long.MAX_VALUE : (long) Math.floor(rankedActive * 0.985D);
        long targetPrice = Math.min(bufferedSold, activeExit);

        if (targetPrice <= target.startingBid()) {
            reject(rejected, Rejection.NOT_UNDERPRICED);
            return null;
        }
        double grossUpside = (targetPrice - target.startingBid())
                * 100.0D / target.startingBid();
        // Very deep discounts need broader demand and supply evidence.
        if (grossUpside > 200.0D
                && (sales.soldSamples() < 24 || sales.salesPerDay() < 8.0D || sales.uniqueSellers() < 12
                || sales.uniqueBuyers() < 12 || activeComparables < 8)) {
            reject(rejected, Rejection.EXTREME_DISCOUNT);
            return null;
        }
        if (grossUpside > 125.0D
                && (sales.soldSamples() < 12 || sales.salesPerDay() < 4.0D || sales.uniqueSellers() < 6
                || sales.uniqueBuyers() < 6 || activeComparables < 5)) {
            reject(rejected, Rejection.EXTREME_DISCOUNT);
            return null;
        }

        // Confidence adds capped credit for samples, the smaller of seller and buyer counts, and
        // daily sales. It subtracts volatility, trend, outliers, staleness, and 6 when there are
        // no live comparables, then clamps the total to 0–100.
        int confidence = Math.clamp(48 + Math.min(22, sales.soldSamples())
                + Math.min(10, Math.min(sales.uniqueSellers(), sales.uniqueBuyers()))
                + Math.min(8, (int) Math.round(sales.salesPerDay()))
                - (int) Math.round(sales.volatilityPercent() / 2.0D)
                - (int) Math.round(Math.abs(sales.trendPercent()) / 3.0D)
                - (sales.excludedConcentrated() + sales.excludedHighOutliers()) * 2
                - sales.suspiciousLowOutliers() * 2
                - (int) Math.min(8.0D, Math.floor(sales.freshnessHours() / 12.0D))
                - (activeComparables == 0 ? 6 : 0), 0, 100);
        // Risk mirrors the confidence inputs with the opposite sign, adding 10 when there are no
        // comparables or 5 when there are fewer than 3.
        int risk = Math.clamp(8 + (int) Math.round(sales.volatilityPercent())
                + (int) Math.round(Math.abs(sales.trendPercent()) / 2.0D)
                + (sales.excludedConcentrated() + sales.excludedHighOutliers()) * 3
                + sales.suspiciousLowOutliers() * 3
                + (int) Math.min(10.0D, Math.floor(sales.freshnessHours() / 12.0D))
                + (activeComparables == 0 ? 10 : activeComparables < 3 ? 5 : 0), 0, 100);
        if (confidence < filters.minimumConfidencePercent()) {
            reject(rejected, Rejection.LOW_CONFIDENCE);
            return null;
        }
        if (risk > filters.maximumRiskPercent()) {
            reject(rejected, Rejection.HIGH_RISK);
            return null;
        }

        // Sale-rate hours are 24 divided by daily sales, or 168 when there are no sales. When a
        // median gap is known it is blended 60/40; for example, 6 sales a day (4 h) and a 10 h gap
        // give 2.4 + 4 = 6.4 h.
        double rateHours = sales.salesPerDay() > 0.0D ? 24.0D / sales.salesPerDay() : 168.0D;
        double sellHours = sales.medianGapHours() > 0.0D
                ? rateHours * 0.6D + sales.medianGapHours() * 0.4D
                : rateHours;
        return new Estimate(
                targetPrice,
                sales.soldSamples(),
                sales.salesPerDay(),
                sales.volatilityPercent(),
                confidence,
                risk,
                source,
                activeComparables,
                sellHours,
                "Verified " + source.toLowerCase(Locale.ROOT).replace('_', ' ')
                        + " n=" + sales.soldSamples()
                        + " sellers=" + sales.uniqueSellers()
                        + " buyers=" + sales.uniqueBuyers()
                        + " q25=" + shortCoins(sales.lowerQuartile())
                        + " avg=" + shortCoins(sales.robustMean())
                        + " latest3=" + shortCoins(sales.recentThreeMedian())
                        + (activeRank == 0
                        ? " no live cap" : " live rank" + activeRank + "=" + shortCoins(rankedActive))
                        + " sale estimate=" + String.format(Locale.ROOT, "%.1fh", sellHours)
                        + " target includes " + Math.round((1.0D - resaleBuffer) * 100.0D) + "% resale buffer");
    }

    private record Estimate(long target,
                            int samples,
                            double salesPerDay,
                            double volatility,
                            int confidence,
                            int risk,
                            String source,
                            int activeComparables,
                            double estimatedSellHours,
                            String description) {
    }

    /**
     * Per-key minimums and caps for live-only pricing. Broader keys need more listings, sellers
     * and price levels, tolerate less spread and upside, and add risk and sell time.
     */
    private record ActiveProfile(String label,
                                 int exits,
                                 int sellers,
                                 int priceLevels,
                                 double maximumSpread,
                                 double maximumUpside,
                                 int riskPenalty,
                                 double estimatedSellHours) {
        static final ActiveProfile EXACT =
                new ActiveProfile("exact", 10, 8, 3, 12.0D, 30.0D, 0, 48.0D);
        static final ActiveProfile STRUCTURAL =
                new ActiveProfile("structural", 18, 15, 5, 7.0D, 20.0D, 4, 60.0D);
        static final ActiveProfile BASE =
                new ActiveProfile("base", 24, 20, 6, 6.0D, 15.0D, 7, 72.0D);
    }

    /**
     * Three indexes of live BIN listings, by exact, structural and base key. They are mutable
     * while built and cached as immutable copies.
     */
    private record ActiveMarkets(Map<String, List<HypixelAuction>> exactByKey,
                                 Map<String, List<HypixelAuction>> structuralByKey,
                                 Map<String, List<HypixelAuction>> baseByKey) {
        static ActiveMarkets empty() {
            return new ActiveMarkets(Map.of(), Map.of(), Map.of());
        }

        static ActiveMarkets mutable() {
            return new ActiveMarkets(new HashMap<>(), new HashMap<>(), new HashMap<>());
        }

        /**
         * Only the exact index is checked.
         */
        boolean isEmpty() {
            return exactByKey.isEmpty();
        }

        List<HypixelAuction> exact(String key) {
            return exactByKey.get(key);
        }

        List<HypixelAuction> structural(String key) {
            return structuralByKey.get(key);
        }

        List<HypixelAuction> base(String key) {
            return baseByKey.get(key);
        }

        void add(HypixelAuction auction) {
            add(exactByKey, auction.exactSaleKey(), auction);
            add(structuralByKey, auction.structuralSaleKey(), auction);
            add(baseByKey, auction.baseSaleKey(), auction);
        }

        /**
         * Brings this listing into each of its three markets in turn, seeding any bucket it has
         * not touched yet from the cached index.
         */
        void mergeAffected(HypixelAuction auction, ActiveMarkets cached) {
            merge(exactByKey, cached.exactByKey, auction.exactSaleKey(), auction);
            merge(structuralByKey, cached.structuralByKey, auction.structuralSaleKey(), auction);
            merge(baseByKey, cached.baseByKey, auction.baseSaleKey(), auction);
        }

        void sort() {
            exactByKey.values().forEach(ActiveMarkets::sortPrices);
            structuralByKey.values().forEach(ActiveMarkets::sortPrices);
            baseByKey.values().forEach(ActiveMarkets::sortPrices);
        }

        ActiveMarkets immutableCopy() {
            return new ActiveMarkets(copy(exactByKey), copy(structuralByKey), copy(baseByKey));
        }

        private static void add(Map<String, List<HypixelAuction>> index,
                                String key,
                                HypixelAuction auction) {
            // Listings with a null or blank key are simply left out of that index.
            if (key == null || key.isBlank()) return;
            index.computeIfAbsent(key, ignored -> new ArrayList<>()).add(auction);
        }

        private static void merge(Map<String, List<HypixelAuction>> target,
                                  Map<String, List<HypixelAuction>> cached,
                                  String key,
                                  HypixelAuction auction) {
            if (key == null || key.isBlank()) return;
            // The first touch of a key copies the cached bucket into a new list, and later touches
            // reuse it. Removing the matching uuid first means a listing that is already cached
            // appears only once.
            List<HypixelAuction> bucket = target.computeIfAbsent(key, ignored ->
                    new ArrayList<>(cached.getOrDefault(key, List.of())));
            bucket.removeIf(value -> value.uuid().equals(auction.uuid()));
            bucket.add(auction);
        }

        private static void sortPrices(List<HypixelAuction> values) {
            values.sort(Comparator.comparingLong(HypixelAuction::startingBid));
        }

        /**
         * Buckets and the map are both copied into immutable collections, so the cached index
         * cannot change through later edits to the mutable one.
         */
        private static Map<String, List<HypixelAuction>> copy(Map<String, List<HypixelAuction>> source) {
            Map<String, List<HypixelAuction>> copy = new HashMap<>(Math.max(16, source.size() * 2));
            source.forEach((key, values) -> copy.put(key, List.copyOf(values)));
            return Map.copyOf(copy);
        }
    }

    /**
     * Returns the ascending positive bids of every listing except the target; a missing bucket
     * gives an empty list.
     */
    private static List<Long> otherPrices(HypixelAuction target,
                                          List<HypixelAuction> active) {
        if (active == null) return List.of();
        return active.stream()
                .filter(comparable -> !comparable.uuid().equals(target.uuid())
                        && comparable.startingBid() > 0L)
                .map(HypixelAuction::startingBid)
                .sorted()
                .toList();
    }

    /**
     * Simple items share one guard key per structural market, so hits across its exact variants
     * add up; all other items use the exact key.
     */
    private static String repeatedKey(HypixelAuction auction) {
        return auction.itemComplexity() == 0 && !auction.structuralSaleKey().isBlank()
                ? auction.structuralSaleKey()
                : auction.exactSaleKey();
    }

    /**
     * For example, 1,234,567 becomes "1.23m", 2,500 becomes "2.5k" and 999 stays "999".
     */
    private static String shortCoins(long value) {
        if (value >= 1_000_000_000L) return String.format(Locale.ROOT, "%.2fb", value / 1_000_000_000D);
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.2fm", value / 1_000_000D);
        if (value >= 1_000L) return String.format(Locale.ROOT, "%.1fk", value / 1_000D);
        return Long.toString(value);
    }

    /**
     * Counts one occurrence of a reason.
     */
    private static void reject(EnumMap<Rejection, Integer> values, Rejection reason) {
        values.merge(reason, 1, Integer::sum);
    }

    /**
     * Adds every count in source to target.
     */
    private static void merge(EnumMap<Rejection, Integer> target, EnumMap<Rejection, Integer> source) {
        source.forEach((key, value) -> target.merge(key, value, Integer::sum));
    }

    private static void recordRejection(HypixelAuction auction,
                                        EnumMap<Rejection, Integer> candidate,
                                        EnumMap<Rejection, Integer> aggregate,
                                        List<Rejected> details) {
        // A candidate with no recorded reason is counted as having no reference.
        if (candidate.isEmpty()) reject(candidate, Rejection.NO_REFERENCE);
        // Only the highest-priority reason counts in the aggregate; the others are discarded.
        Rejection primary = candidate.keySet().stream()
                .max(Comparator.comparingInt(IndependentFlipFinder::rejectionPriority))
                .orElse(Rejection.NO_REFERENCE);
        aggregate.merge(primary, 1, Integer::sum);
        // Detail rows stop at 200 per pass, while counts keep growing.
        if (details.size() < 200) {
            details.add(new Rejected(auction.uuid(), auction.itemName(), primary, auction.startingBid()));
        }
    }

    /**
     * For example, LOW_VOLUME becomes "low volume".
     */
    public static String reasonText(Rejection reason) {
        return reason.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Named reasons score 65 to 100, and the rest score 50 minus their ordinal, so any named
     * reason wins. Among the rest, earlier declarations win; for example, NOT_UNDERPRICED scores
     * 40 and LOW_CONFIDENCE 35. A candidate with both NOT_UNDERPRICED and TOO_FEW_SALES is
     * reported as TOO_FEW_SALES.
     */
    private static int rejectionPriority(Rejection reason) {
        return switch (reason) {
            case TOO_FEW_SALES -> 80;
            case LOW_VOLUME, STALE_SALES -> 75;
            case VOLATILE_MARKET -> 85;
            case MANIPULATED_SALES -> 100;
            case PRICE_SHOCK -> 95;
            case EXTREME_DISCOUNT -> 90;
            case NO_ACTIVE_EXIT -> 65;
            case LOW_LISTING_DIVERSITY -> 70;
            default -> 50 - reason.ordinal();
        };
    }

    /**
     * Matches plain substrings in the upper-cased id, name, category and lore, with both space and
     * underscore spellings for some markers.
     */
    private static boolean looksCollectible(HypixelAuction auction) {
        String text = (auction.itemId() + " " + auction.itemName() + " "
                + auction.category() + " " + auction.lore()).toUpperCase(Locale.ROOT);
        return text.contains("BOOKSHELF") || text.contains("CENTURY CAKE")
                || text.contains("CENTURY_CAKE") || text.contains("CAKE SOUL")
                || text.contains("CAKE_SOUL") || text.contains("FURNITURE")
                || text.contains("COSMETIC") || text.contains("MEMENTO")
                || text.contains("EDITION #") || text.contains("LUCKY HOOF")
                || text.contains("LUCKY_HOOF");
    }

    /**
     * Live-only pricing is refused for unsafe or non-zero-complexity items, and for items whose
     * id, name, category, extra or lore text carries any of the excluded markers.
     */
    private static boolean activeBootstrapSafe(HypixelAuction auction, boolean unsafe) {
        if (unsafe || auction.itemComplexity() != 0) {
            return false;
        }
        String text = (auction.itemId() + " " + auction.itemName() + " "
                + auction.category() + " " + auction.extra() + " "
                + auction.lore()).toUpperCase(Locale.ROOT);
        return !text.contains("ACCESSOR") && !text.contains("PET ITEM")
                && !text.contains("PET_ITEM") && !text.contains("PET SKIN")
                && !text.contains("PET_SKIN") && !text.contains("FURNITURE")
                && !text.contains("COSMETIC") && !text.contains("MEMENTO")
                && !text.contains("EDITION #");
    }
}
