/*
 * Polls the public Hypixel auction API on a fixed delay and turns each new market snapshot into
 * flip opportunities. Each poll fetches page zero first and stops if the snapshot timestamp has
 * not advanced. Otherwise it runs a fast analysis of page zero's unseen auctions, then downloads
 * every other page in parallel, checks that all pages share one timestamp, and hands the whole
 * market to the finder. Accepted opportunities go to the consumer given at construction, while a
 * separate maintenance worker refreshes ended sales, bazaar data and the mayor flag on their own
 * throttles. Results are shared through volatile fields and atomic counters that status() and
 * diagnostics() read from any thread; nothing polls until start() runs, and close() stops every
 * executor.
 */
package dev.elbelia.independent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.elbelia.diagnostics.EngineEventLog;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs the complete auction-to-opportunity pipeline without any hosted ElbeLia service. */
public final class IndependentFlipEngine implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-independent");
    /**
     * Host and path only: fetchRaw prepends the scheme and adds the page query, while Status
     * reports this string as it stands.
     */
    private static final String ENDPOINT = "api.hypixel.net/v2/skyblock/auctions";
    private static final String ENDED_ENDPOINT = "https://api.hypixel.net/v2/skyblock/auctions_ended";
    private static final String ELECTION_ENDPOINT = "https://api.hypixel.net/v2/resources/skyblock/election";
    private static final String BAZAAR_ENDPOINT = "https://api.hypixel.net/v2/skyblock/bazaar";
    /**
     * Page zero and the full scan run one after the other, so one poll can take up to 70 s before
     * either deadline fails it.
     */
    private static final Duration PAGE_ZERO_DEADLINE = Duration.ofSeconds(20);
    private static final Duration FULL_SCAN_DEADLINE = Duration.ofSeconds(50);
    /**
     * A poll still running after this long is cancelled by launchPoll. This is longer than the 20
     * s page-zero deadline plus the 50 s full-scan deadline, which run back to back, so a scan
     * within its own deadlines finishes first.
     */
    private static final long POLL_STALL_MILLIS = 75_000L;
    /**
     * Used as the fixed delay between launchPoll ticks; because a tick returns at once when a poll
     * is running, a new poll starts at most about every 500 ms.
     */
    private static final int POLL_MILLIS = 500;
    /**
     * One client is shared by every page, maintenance and retry request, so connections are reused
     * across polls.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    /**
     * This single thread runs only launchPoll, which decides whether to submit a poll and never
     * does network work itself.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "elbelia-independent-finder");
        t.setDaemon(true); return t;
    });
    /**
     * A single thread means at most one poll body runs at a time; launchPoll also refuses to
     * submit while activePoll is unfinished.
     */
    private final ExecutorService pollWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "elbelia-poll-worker"); t.setDaemon(true); return t;
    });
    /**
     * Caps parallel auction-page downloads at 12; on a 60-page snapshot the other 47 wait in the
     * pool queue that diagnostics reports.
     */
    private final ExecutorService pageWorkers = Executors.newFixedThreadPool(12, r -> {
        Thread t = new Thread(r, "elbelia-auction-page"); t.setDaemon(true); return t;
    });
    /**
     * Ended sales, bazaar and mayor refreshes run here so they never delay the auction poll.
     */
    private final ExecutorService maintenanceWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "elbelia-market-maintenance"); t.setDaemon(true); return t;
    });
    private final MarketSaleHistory history;
    private final IndependentFlipFinder finder;
    private final BazaarTracker bazaar;
    private final PlayerAuctionFilter playerFilter;
    private final Consumer<FlipOpportunity> found;
    /**
     * True only while a poll body runs on pollWorker; diagnostics uses it for pollActive and the
     * current poll age.
     */
    private final AtomicBoolean scanRunning = new AtomicBoolean();
    /**
     * Lets scheduleMaintenance queue at most one maintenance task at a time.
     */
    private final AtomicBoolean maintenanceRunning = new AtomicBoolean();
    /**
     * Makes start() schedule launchPoll only once however often it is called.
     */
    private final AtomicBoolean schedulerStarted = new AtomicBoolean();
    private final ExponentialBackoff backoff = new ExponentialBackoff(1_000L, 60_000L);
    private final EngineEventLog events = new EngineEventLog(500);
    private final RejectionLedger rejectionLedger = new RejectionLedger();
    private final NetworkTelemetry networkTelemetry = new NetworkTelemetry();
    private final AdaptiveRetryPolicy retryPolicy = new AdaptiveRetryPolicy();
    private final long startedAt = System.currentTimeMillis();
    private final AtomicLong evaluatedTotal = new AtomicLong();
    /**
     * Ended-auction ids already passed to endedObserver; it is touched only on the maintenance
     * thread, since refreshSaleEvidence runs only from scheduleMaintenance.
     */
    private final Set<String> observedEnded = new HashSet<>();
    /**
     * Never null: setters swap in a no-op consumer, so callers can invoke it without a check.
     */
    private volatile Consumer<EndedAuction> endedObserver = ignored -> {};
    private volatile Consumer<String> healthObserver = ignored -> {};
    private volatile boolean closed;
    /**
     * While set, launchPoll does nothing; start() clears it again.
     */
    private volatile boolean hostedOnly;
    /**
     * Timestamp of the last snapshot whose full scan finished; zero until the first one does.
     */
    private volatile long lastUpdated;
    private volatile long endedLastUpdated;
    private volatile long lastEndedPollAt;
    private volatile long lastMayorPollAt;
    private volatile long lastBazaarPollAt;
    private volatile boolean derpy;
    /**
     * Replaced as a whole with an immutable list after each full scan, so readers on other threads
     * iterate a stable list.
     */
    private volatile List<HypixelAuction> latestAuctions = List.of();
    /**
     * Epoch millis before which launchPoll skips its tick; zero means no wait.
     */
    private volatile long nextRetryAt;
    private volatile long lastAuctionAt;
    private volatile long lastResponseAt;
    private volatile long lastSnapshotAdvanceAt;
    private volatile long lastPollStartedAt;
    /**
     * Future of the poll on pollWorker, used by the watchdog, forceReconnect, disableForHosted and
     * close to cancel it.
     */
    private volatile Future<?> activePoll;
    private volatile long lastFlipAt;
    private volatile long lastSuccessAt;
    private volatile long lastHealthWarningAt;
    private volatile long requestLatencyMillis;
    private volatile long parseLatencyMillis;
    private volatile long pricingLatencyMillis;
    private volatile long deliveryLatencyMillis;
    private volatile long reconnectAttempts;
    private volatile long malformedResponses;
    private final AtomicLong httpSuccesses = new AtomicLong();
    private final AtomicLong httpRateLimits = new AtomicLong();
    private final AtomicLong httpErrors = new AtomicLong();
    private final AtomicLong responseBytes = new AtomicLong();
    private final AtomicLong scanOverlapSkips = new AtomicLong();
    private final AtomicLong stalledPollRecoveries = new AtomicLong();
    private final AtomicLong requestRetries = new AtomicLong();
    private final AtomicLong duplicateSnapshots = new AtomicLong();
    private final AtomicLong staleSnapshots = new AtomicLong();
    private final AtomicLong mixedSnapshots = new AtomicLong();
    /**
     * Increases once per full scan so late pages from an older scan do not count toward the
     * current one's progress.
     */
    private final AtomicLong scanGeneration = new AtomicLong();
    private volatile int expectedPages;
    private final AtomicInteger completedPages = new AtomicInteger();
    private volatile long lastPageProgressAt;
    /**
     * -1 means no rate-limit headers have been seen yet.
     */
    private volatile long rateLimitRemaining = -1;
    private volatile long rateLimitLimit = -1;
    private volatile long rateLimitResetAt;
    private volatile List<IndependentFlipFinder.Rejected> recentRejected = List.of();
    /**
     * Starting state before any poll: no pages, auctions or opportunities, and lastPollAt at the
     * epoch.
     */
    private volatile Status status = new Status(State.WARMING_UP, "Waiting for first official Hypixel snapshot",
            ENDPOINT, POLL_MILLIS, 0, Instant.EPOCH, 0, 0, 0, 0, 0, 0, 0, 0, false, "", "not scanned yet");

    public enum State { WARMING_UP, POLLING, SCANNING, LIVE, RETRYING, ERROR }

    public record Status(State state, String message, String endpoint, int pollMillis, long lastUpdated,
                         Instant lastPollAt, long scanMillis, long fastPathMillis, int pages, long auctions,
                         int newAuctions, long opportunities, int completedSales, int marketKeys, boolean derpy,
                         String lastError, String rejectionSummary) {}
    public record Diagnostics(long lastAuctionAt, long lastFlipAt, long lastSuccessAt, long nextRetryAt,
                              long requestLatencyMillis, long parseLatencyMillis, long pricingLatencyMillis,
                              long deliveryLatencyMillis, long evaluatedAuctions, long reconnectAttempts,
                              int consecutiveFailures, long malformedResponses, int pageQueueSize, int recentRejected,
                              long lastResponseAt, long lastSnapshotAdvanceAt, long httpSuccesses,
                              long httpRateLimits, long httpErrors, long responseBytes, long rateLimitRemaining,
                              long rateLimitLimit, long rateLimitResetAt, long scanOverlapSkips,
                              long requestRetries, long lastPollStartedAt, long currentPollMillis,
                              long stalledPollRecoveries, boolean pollActive, String cumulativeRejections,
                              double explainedRejectionPercent, long networkAttempts, long networkTimeouts,
                              long networkCancellations, long networkTransportErrors, long network4xx,
                              long network5xx, int networkInFlight, int networkPeakInFlight,
                              long networkP50Millis, long networkP90Millis, long networkP95Millis,
                              long networkP99Millis, long networkMaxMillis, int retryBudgetRemaining,
                              int retryBudgetExhausted, long duplicateSnapshots, long staleSnapshots,
                              long mixedSnapshots, int completedPages, int expectedPages,
                              long lastPageProgressAt,
                              FinderTelemetry.Snapshot finderTelemetry,
                              MarketSaleHistory.CacheStats saleCache,
                              List<EngineEventLog.Event> events) {}

    public IndependentFlipEngine(Path historyPath, Supplier<FlipSettings> settings,
                                 Consumer<FlipOpportunity> found) {
        this.found = found;
        this.history = new MarketSaleHistory(historyPath);
        this.bazaar = new BazaarTracker(historyPath.resolveSibling("bazaar-history.json"));
        this.playerFilter = new PlayerAuctionFilter(historyPath.resolveSibling("player-filter.json"));
        this.finder = new IndependentFlipFinder(history, settings, () -> derpy);
    }

    public Status status() { return status; }

    /**
     * Builds one read-only picture from the volatile fields, atomic counters and the telemetry,
     * ledger, finder and history snapshots; the values are read one by one and do not come from a
     * single instant.
     */
    public Diagnostics diagnostics() {
        // The queue length shows how many page downloads are waiting for one of the 12 threads.
        int queued = pageWorkers instanceof ThreadPoolExecutor pool ? pool.getQueue().size() : 0;
        var network = networkTelemetry.snapshot();
        return new Diagnostics(lastAuctionAt, lastFlipAt, lastSuccessAt, nextRetryAt, requestLatencyMillis,
                parseLatencyMillis, pricingLatencyMillis, deliveryLatencyMillis, evaluatedTotal.get(),
                reconnectAttempts, backoff.failures(), malformedResponses, queued, recentRejected.size(),
                lastResponseAt, lastSnapshotAdvanceAt, httpSuccesses.get(), httpRateLimits.get(),
                httpErrors.get(), responseBytes.get(), rateLimitRemaining, rateLimitLimit, rateLimitResetAt,
                scanOverlapSkips.get(), requestRetries.get(), lastPollStartedAt,
                scanRunning.get() && lastPollStartedAt > 0L ? Math.max(0L, System.currentTimeMillis() - lastPollStartedAt) : 0L,
                stalledPollRecoveries.get(), scanRunning.get(), rejectionLedger.snapshot().summary(),
                rejectionLedger.snapshot().explainedPercent(), network.attempts(), network.timeouts(),
                network.cancellations(), network.transportErrors(), network.http4xx(), network.http5xx(),
                network.inFlight(), network.peakInFlight(), network.p50LatencyMillis(),
                network.p90LatencyMillis(), network.p95LatencyMillis(), network.p99LatencyMillis(),
                network.maximumLatencyMillis(), retryPolicy.remainingBudget(), retryPolicy.exhaustedCount(),
                duplicateSnapshots.get(), staleSnapshots.get(), mixedSnapshots.get(),
                completedPages.get(), expectedPages, lastPageProgressAt, finder.telemetry(), history.cacheStats(),
                events.recent(30));
    }

    /**
     * The limit is clamped to 1..200, so 0 returns one rejection and 500 returns at most 200.
     */
    public List<IndependentFlipFinder.Rejected> recentRejections(int limit) {
        return recentRejected.stream().limit(Math.clamp(limit, 1, 200)).toList();
    }

    public record LowSupply(String itemId, String itemName, int listings, long lowestPrice) {}

    /** Latest live BIN listings matching the query, cheapest first. */
    public List<HypixelAuction> activeAuctions(String query, int limit) {
        // A null or blank query matches every BIN listing; otherwise the query is upper-cased so
        // item names and sellers match regardless of case.
        String needle = query == null ? "" : query.strip().toUpperCase(Locale.ROOT);
        // Item ids are compared without case folding, while names and seller are upper-cased
        // before the substring test.
        return latestAuctions.stream().filter(HypixelAuction::bin)
                .filter(value -> needle.isBlank() || value.itemId().contains(needle)
                        || value.itemName().toUpperCase(Locale.ROOT).contains(needle)
                        || value.auctioneer().toUpperCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparingLong(HypixelAuction::startingBid))
                .limit(Math.clamp(limit, 1, 120)).toList();
    }

    /**
     * Groups live BIN listings by item id and keeps items with five or fewer listings, fewest
     * first and then cheapest; for listings of one item at 500, 300 and 900 the tally ends at
     * count 3 and floor 300, so it qualifies.
     */
    public List<LowSupply> lowSupply(int limit) {
        Map<String, SupplyTally> grouped = new HashMap<>();
        for (HypixelAuction auction : latestAuctions) {
            // Auctions and listings with a blank item id are left out because they cannot be
            // grouped.
            if (!auction.bin() || auction.itemId().isBlank()) continue;
            SupplyTally old = grouped.get(auction.itemId());
            // The first listing fixes the display name; later ones only raise the count and lower
            // the floor.
            grouped.put(auction.itemId(), old == null
                    ? new SupplyTally(auction.itemName(), 1, auction.startingBid())
                    : new SupplyTally(old.name(), old.count() + 1, Math.min(old.floor(), auction.startingBid())));
        }
        return grouped.entrySet().stream()
                .filter(entry -> entry.getValue().count() <= 5)
                .map(entry -> new LowSupply(entry.getKey(), entry.getValue().name(),
                        entry.getValue().count(), entry.getValue().floor()))
                .sorted(Comparator.comparingInt(LowSupply::listings).thenComparingLong(LowSupply::lowestPrice))
                .limit(Math.clamp(limit, 1, 100)).toList();
    }

    public List<MarketSaleHistory.PriceView> priceHistory(String query, int limit) {
        return history.priceViews(query, Instant.now(), limit);
    }

    public List<MarketSaleHistory.SaleView> playerOrItemHistory(String query, int limit) {
        return history.sales(query, limit);
    }

    public Path exportAuctionHistory(Path directory) { return history.exportCsv(directory); }

    public List<BazaarTracker.Flip> topBazaarFlips(int limit) { return bazaar.top(limit); }

    public Path exportBazaarHistory(Path directory) { return bazaar.exportJson(directory); }

    public void blockPlayer(String value) { playerFilter.add(value); }

    public void unblockPlayer(String value) { playerFilter.remove(value); }

    public List<String> blockedPlayers() { return playerFilter.values(); }

    /**
     * Passing null restores the no-op observer.
     */
    public void setEndedObserver(Consumer<EndedAuction> observer) {
        this.endedObserver = observer == null ? ignored -> {} : observer;
    }

    public void setHealthObserver(Consumer<String> observer) {
        this.healthObserver = observer == null ? ignored -> {} : observer;
    }

    /**
     * Clears hosted mode, so calling this after disableForHosted resumes local polling on the next
     * tick.
     */
    public void start() {
        this.hostedOnly = false;
        if (schedulerStarted.compareAndSet(false, true)) {
            events.add(EngineEventLog.Level.INFO, "network", "Finder scheduler started", -1);
            // The first tick runs at once, with POLL_MILLIS between later ticks.
            scheduler.scheduleWithFixedDelay(this::launchPoll, 0L, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Does nothing after close; otherwise it cancels any running poll and marks the status live
     * for the hosted feed.
     */
    public void disableForHosted() {
        if (closed) return;
        hostedOnly = true;
        Future<?> running = activePoll;
        if (running != null && !running.isDone()) running.cancel(true);
        status = copy(State.LIVE, "Hosted feed active; local fallback disabled", "");
    }

    /**
     * Clearing nextRetryAt and the backoff lets the next tick, within about 500 ms, start a new
     * poll instead of waiting out a retry delay.
     */
    public void forceReconnect() {
        Future<?> running = activePoll;
        if (running != null && !running.isDone()) running.cancel(true);
        nextRetryAt = 0L;
        backoff.reset();
        events.add(EngineEventLog.Level.INFO, "network", "Manual reconnect requested", -1);
        status = copy(State.POLLING, "Manual reconnect requested", "");
    }

    /**
     * Clears only the diagnostic window counters; sale history, seen auctions and network
     * telemetry remain.
     */
    public void resetDiagnosticWindow() {
        rejectionLedger.reset();
        evaluatedTotal.set(0L);
        recentRejected = List.of();
        finder.resetTelemetry();
        events.add(EngineEventLog.Level.INFO, "diagnostics", "Diagnostic counters reset", -1);
    }

    /**
     * Measures time from receipt to display; a receipt time in the future is recorded as zero.
     */
    public void markDisplayed(Instant receivedAt) {
        if (receivedAt != null) {
            deliveryLatencyMillis = Math.max(0L, Duration.between(receivedAt, Instant.now()).toMillis());
        }
    }

    /**
     * Runs on the scheduler thread: it skips when closed, hosted or still inside a retry delay,
     * acts as a watchdog over a running poll, and otherwise submits one poll.
     */
    private void launchPoll() {
        long now = System.currentTimeMillis();
        if (closed || hostedOnly || now < nextRetryAt) return;
        Future<?> running = activePoll;
        if (running != null && !running.isDone()) {
            // The watchdog fires only when the poll has run past 75 s and cancel succeeds; with a
            // start at time T the first tick after T + 75,000 ms cancels it.
            if (lastPollStartedAt > 0L && now - lastPollStartedAt > POLL_STALL_MILLIS && running.cancel(true)) {
                stalledPollRecoveries.incrementAndGet();
                // One second of grace before the next poll can start.
                nextRetryAt = now + 1_000L;
                String error = "Poll exceeded " + POLL_STALL_MILLIS + " ms and was cancelled";
                status = copy(State.RETRYING, "Stalled poll cancelled; reconnecting", error);
                events.add(EngineEventLog.Level.WARN, "watchdog", error,
                        now - lastPollStartedAt);
                LOGGER.warn(error);
            }
            return;
        }
        // lastPollStartedAt is set on the worker thread, so it marks when the poll really began
        // rather than when it was queued.
        activePoll = pollWorker.submit(() -> {
            lastPollStartedAt = System.currentTimeMillis();
            scanRunning.set(true);
            try { pollSafely(); }
            finally { scanRunning.set(false); }
        });
    }

    /**
     * One poll: fetch page zero, compare its timestamp with the last scanned one, run the
     * page-zero fast path, then the full scan; any failure other than interruption is turned into
     * a backoff delay.
     */
    private void pollSafely() {
        try {
            // The retry budget is per poll, so the page retries of one scan share a single
            // allowance.
            retryPolicy.resetBudget();
            // Each poll also tries to queue maintenance, which throttles itself per resource.
            scheduleMaintenance();
            status = copy(State.POLLING, "Checking for a newer Hypixel snapshot", "");
            long requestStarted = System.nanoTime();
            String firstRaw;
            // Latency is recorded in finally, so a timed-out or failed page-zero request still
            // reports how long it took.
            try { firstRaw = FutureDeadline.await(fetchRaw(0), PAGE_ZERO_DEADLINE, "Auction page zero"); }
            finally { requestLatencyMillis = elapsedMillis(requestStarted); }
            long parseStarted = System.nanoTime();
            long remoteUpdated = HypixelAuctionParser.lastUpdated(firstRaw);
            // A snapshot without a usable timestamp cannot be ordered against the last one, so it
            // counts as malformed and goes through the retry path.
            if (remoteUpdated <= 0L) {
                malformedResponses++;
                throw new IllegalStateException("Hypixel snapshot has no timestamp");
            }
            parseLatencyMillis = elapsedMillis(parseStarted);
            lastSuccessAt = System.currentTimeMillis();
            // A good page zero clears the backoff, so if the full scan then fails its delay
            // restarts from the first step.
            backoff.reset();
            nextRetryAt = 0L;
            // lastUpdated starts at zero and any usable timestamp is positive, so the first poll
            // never counts as a duplicate.
            if (remoteUpdated == lastUpdated) {
                duplicateSnapshots.incrementAndGet();
                status = copy(State.LIVE, "Snapshot current; local finder armed", "");
                maybeWarnNoFlips();
                return;
            }
            // A response older than the last scanned snapshot is dropped without analysis.
            if (lastUpdated > 0L && remoteUpdated < lastUpdated) {
                staleSnapshots.incrementAndGet();
                status = copy(State.LIVE, "Ignored an older Hypixel snapshot; local finder remains armed", "");
                return;
            }
            lastSnapshotAdvanceAt = System.currentTimeMillis();
            long fastStarted = System.nanoTime();
            // Page zero is parsed with a filter keeping only auction ids the finder has not seen,
            // so the fast path prices new listings only.
            Set<String> seenAuctions = finder.seenAuctionIds();
            HypixelAuctionPage fastPage = HypixelAuctionParser.parsePage(firstRaw, uuid -> !seenAuctions.contains(uuid));
            // Blocked players are filtered out before the finder sees the auctions.
            IndependentFlipFinder.Result fast = finder.analyzePageZero(fastPage.auctions().stream()
                    .filter(playerFilter::allows).toList(), Instant.now());
            if (fast.newAuctions() > 0) lastAuctionAt = System.currentTimeMillis();
            pricingLatencyMillis = TimeUnit.NANOSECONDS.toMillis(fast.analysisNanos());
            publish(fast);
            long fastMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fastStarted);
            // Keeps scan time, auction count and opportunity count from the previous status while
            // showing the new page count and fast-path time.
            Status before = status;
            status = new Status(State.SCANNING, "Page-zero fast path complete; downloading full market", ENDPOINT,
                    POLL_MILLIS, lastUpdated, Instant.now(), before.scanMillis(), fastMillis, fastPage.totalPages(),
                    before.auctions(), fast.newAuctions(), before.opportunities(), history.size(), marketKeys(),
                    derpy, "", fast.topRejections());
            // Parsed again without the id filter, because the full scan needs every auction on
            // page zero.
            HypixelAuctionPage first = HypixelAuctionParser.parsePage(firstRaw);
            scan(first);
        } catch (InterruptedException cancelled) {
            // A cancelled poll (manual reconnect, hosted mode or the watchdog) keeps the retry
            // state its canceller set.
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            String message = rootMessage(error);
            // Each failure advances the backoff; a Retry-After on the status error can lengthen
            // the delay, so a 4,000 ms backoff with a 10,000 ms Retry-After waits 10,000 ms.
            long delay = backoff.fail();
            var statusError = findStatus(error);
            if (statusError != null && statusError.retryAfterMillis() > 0L) {
                delay = Math.max(delay, statusError.retryAfterMillis());
            }
            nextRetryAt = System.currentTimeMillis() + delay;
            reconnectAttempts++;
            status = copy(State.RETRYING, "Hypixel request failed; retrying in " + delay + " ms", message);
            events.add(EngineEventLog.Level.WARN, "network", message + "; retry in " + delay + " ms",
                    requestLatencyMillis);
            LOGGER.warn("Hypixel poll failed; retrying in {} ms: {}", delay, message);
        }
    }

    /**
     * Downloads the rest of the snapshot, checks every page belongs to the same snapshot, analyses
     * the whole market and publishes the result; any thrown exception sends pollSafely into its
     * retry path with lastUpdated unchanged.
     */
    private void scan(HypixelAuctionPage first) throws Exception {
        long started = System.nanoTime();
        // Page counts outside 1..200 are rejected before any page request is sent.
        if (first.totalPages() < 1 || first.totalPages() > 200) {
            throw new IllegalStateException("Hypixel returned an impossible page count: " + first.totalPages());
        }
        // The total cannot be smaller than page zero's own auctions or larger than 250,000, which
        // also bounds the list capacity below.
        if (first.totalAuctions() < first.auctions().size() || first.totalAuctions() > 250_000L) {
            throw new IllegalStateException("Hypixel returned an impossible auction count: " + first.totalAuctions());
        }
        expectedPages = first.totalPages();
        // Page zero is already in hand, so progress starts at one of expectedPages.
        completedPages.set(1);
        lastPageProgressAt = System.currentTimeMillis();
        long generation = scanGeneration.incrementAndGet();
        List<CompletableFuture<HypixelAuctionPage>> requests = new ArrayList<>();
        // Page zero is reused, so a 5-page snapshot requests only pages 1 to 4.
        for (int page = 1; page < first.totalPages(); page++) requests.add(fetch(page, generation));
        FutureDeadline.awaitAll(requests, FULL_SCAN_DEADLINE, "Full auction snapshot");
        List<HypixelAuction> auctions = new ArrayList<>((int) Math.min(Integer.MAX_VALUE, first.totalAuctions()));
        auctions.addAll(first.auctions());
        for (CompletableFuture<HypixelAuctionPage> request : requests) {
            // getNow returns null for a future still pending, which is reported as an error rather
            // than added as an empty page.
            HypixelAuctionPage page = request.getNow(null);
            if (page == null) throw new IllegalStateException("Auction page completed without a value");
            // If any page carries a different timestamp the data mixes two snapshots, so the scan
            // aborts and latestAuctions keeps the previous market.
            if (page.lastUpdated() != first.lastUpdated()) {
                mixedSnapshots.incrementAndGet();
                throw new IllegalStateException("Hypixel snapshot changed during scan");
            }
            auctions.addAll(page.auctions());
        }
        this.latestAuctions = List.copyOf(auctions);
        Instant detected = Instant.now();
        // The stored market keeps blocked players' listings, but the finder only sees the filtered
        // list.
        IndependentFlipFinder.Result result = finder.analyze(auctions.stream().filter(playerFilter::allows).toList(),
                first.lastUpdated(), detected);
        if (result.newAuctions() > 0) lastAuctionAt = System.currentTimeMillis();
        pricingLatencyMillis = TimeUnit.NANOSECONDS.toMillis(result.analysisNanos());
        publish(result);
        // Read after publish so the count includes the opportunities just delivered.
        long opportunities = status.opportunities();
        // Set only after the whole scan succeeds, so a failed scan makes the next poll rescan the
        // same snapshot instead of treating it as a duplicate.
        lastUpdated = first.lastUpdated();
        long scanMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        int qualifiedMarkets = marketKeys();
        // Zero qualified markets means the sale history has no key meeting the four-sale threshold
        // yet, so the message reports warm-up.
        String liveMessage = qualifiedMarkets == 0
                ? "Market warm-up: collecting completed-sale evidence; use /elbelia diagnose for rejection details"
                : "Verified-sale finder active";
        status = new Status(State.LIVE, liveMessage, ENDPOINT,
                POLL_MILLIS, lastUpdated, detected, scanMillis, status.fastPathMillis(), first.totalPages(), auctions.size(),
                result.newAuctions(), opportunities, history.size(), qualifiedMarkets,
                derpy, "", result.topRejections());
        events.add(EngineEventLog.Level.INFO, "scan", auctions.size() + " auctions; "
                + result.evaluatedAuctions() + " evaluated; " + result.opportunities().size()
                + " accepted", scanMillis);
        maybeWarnNoFlips();
    }

    /**
     * Delivers each accepted opportunity to the consumer on the poll thread and adds them to the
     * cumulative count in status, so a slow consumer delays the scan.
     */
    private void publish(IndependentFlipFinder.Result result) {
        evaluatedTotal.addAndGet(result.evaluatedAuctions());
        rejectionLedger.record(result);
        // An empty rejection list keeps the previous one, so diagnostics still have something to
        // show.
        if (!result.rejected().isEmpty()) this.recentRejected = result.rejected();
        long opportunities = status.opportunities();
        for (FlipOpportunity flip : result.opportunities()) {
            long deliveryStarted = System.nanoTime();
            found.accept(flip);
            deliveryLatencyMillis = elapsedMillis(deliveryStarted);
            lastFlipAt = System.currentTimeMillis();
            opportunities++;
        }
        // Rebuilds status keeping its state and message while updating counts, so SCANNING or LIVE
        // set before publish is not overwritten.
        Status old = status;
        status = new Status(old.state(), old.message(), old.endpoint(), old.pollMillis(), old.lastUpdated(),
                old.lastPollAt(), old.scanMillis(), old.fastPathMillis(), old.pages(), old.auctions(),
                result.newAuctions(), opportunities, history.size(), marketKeys(),
                derpy, old.lastError(), result.topRejections());
    }

    /**
     * Throttled to one request every 3 s; the time is stamped before the request, so a failed
     * fetch also waits out the interval.
     */
    private void refreshSaleEvidence() {
        long now = System.currentTimeMillis();
        if (now - lastEndedPollAt < 3_000L) return;
        lastEndedPollAt = now;
        try {
            HttpResponse<String> response = send(ENDED_ENDPOINT, NetworkTelemetry.Endpoint.ENDED_SALES);
            EndedAuctionPage page = EndedAuctionParser.parse(AuctionResponsePolicy.requireJson(response,
                    AuctionResponsePolicy.MAX_RESOURCE_BYTES));
            // The same ended-sales snapshot is applied only once; history and observers see a page
            // only when its timestamp changes.
            if (page.lastUpdated() != endedLastUpdated) {
                history.addAll(page.sales());
                endedLastUpdated = page.lastUpdated();
                for (EndedAuction sale : page.sales()) {
                    // The observer hears each auction id once while it stays in the seen-set.
                    if (observedEnded.add(sale.auctionId())) endedObserver.accept(sale);
                }
                // Bound the seen-set by reseeding it with only the current page.
                if (observedEnded.size() > 5_000) {
                    observedEnded.clear();
                    for (EndedAuction sale : page.sales()) observedEnded.add(sale.auctionId());
                }
            }
        } catch (Exception error) { maintenanceFailure("ended-sales", error); }
    }

    /**
     * Refreshes the mayor flag at most every five minutes; derpy is shared with the finder through
     * the supplier given in the constructor.
     */
    private void refreshMayor() {
        long now = System.currentTimeMillis();
        if (now - lastMayorPollAt < 5L * 60_000L) return;
        lastMayorPollAt = now;
        try {
            HttpResponse<String> response = send(ELECTION_ENDPOINT,
                    NetworkTelemetry.Endpoint.ELECTION);
            JsonObject root = JsonParser.parseString(AuctionResponsePolicy.requireJson(response,
                    AuctionResponsePolicy.MAX_RESOURCE_BYTES)).getAsJsonObject();
            // No mayor entry sets derpy to false; a failed request or parse leaves the previous
            // value.
            derpy = root.has("mayor") && "derpy".equalsIgnoreCase(root.getAsJsonObject("mayor").get("name").getAsString());
        } catch (Exception error) { maintenanceFailure("mayor", error); }
    }

    /**
     * Bazaar data is refreshed at most every 15 s and passed whole to the tracker.
     */
    private void refreshBazaar() {
        long now = System.currentTimeMillis();
        if (now - lastBazaarPollAt < 15_000L) return;
        lastBazaarPollAt = now;
        try {
            HttpResponse<String> response = send(BAZAAR_ENDPOINT,
                    NetworkTelemetry.Endpoint.BAZAAR);
            bazaar.update(AuctionResponsePolicy.requireJson(response,
                    AuctionResponsePolicy.MAX_RESOURCE_BYTES));
        } catch (Exception error) { maintenanceFailure("bazaar", error); }
    }

    /**
     * Single-attempt GET used by maintenance, with no retry; success and failure are both recorded
     * in the network telemetry.
     */
    private HttpResponse<String> send(String url, NetworkTelemetry.Endpoint endpoint) throws Exception {
        // The timeout adapts to recent network latency, and the outer wait allows two more seconds
        // so the client timeout normally fires first.
        Duration attemptTimeout = retryPolicy.attemptTimeout(networkTelemetry.snapshot());
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(attemptTimeout)
                .header("Accept", "application/json")
                .header("User-Agent", "ElbeLia/2.0 independent-finder (maintainer.example)")
                .GET().build();
        NetworkTelemetry.Token token = networkTelemetry.begin(endpoint);
        HttpResponse<String> response;
        try {
            response = FutureDeadline.await(http.sendAsync(request, HttpResponse.BodyHandlers.ofString()),
                    attemptTimeout.plusSeconds(2L), "Market maintenance request");
        } catch (Exception error) {
            // The token is closed as a failure before rethrowing, so in-flight counts stay
            // balanced.
            networkTelemetry.failure(token, error);
            throw error;
        }
        networkTelemetry.success(token, response.statusCode(), AuctionResponsePolicy.utf8Bytes(response.body()));
        recordResponse(response);
        return response;
    }

    /**
     * Parses a page and checks it is the one requested; progress counts only while generation is
     * still the current scan.
     */
    private CompletableFuture<HypixelAuctionPage> fetch(int page, long generation) {
        return fetchRaw(page).thenApply(raw -> {
            HypixelAuctionPage parsed = HypixelAuctionParser.parsePage(raw);
            if (parsed.page() != page) {
                throw new IllegalStateException("Requested auction page " + page + " but received " + parsed.page());
            }
            if (scanGeneration.get() == generation) {
                completedPages.incrementAndGet();
                lastPageProgressAt = System.currentTimeMillis();
            }
            return parsed;
        });
    }

    /**
     * The request is built once, so every retry of a page reuses the timeout chosen here; the work
     * runs on the page pool.
     */
    private CompletableFuture<String> fetchRaw(int page) {
        Duration attemptTimeout = retryPolicy.attemptTimeout(networkTelemetry.snapshot());
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://" + ENDPOINT + "?page=" + page))
                .timeout(attemptTimeout)
                .header("Accept", "application/json")
                .header("User-Agent", "ElbeLia/2.0 independent-finder (maintainer.example)")
                .GET().build();
        return CompletableFuture.supplyAsync(() -> sendAuctionPage(request, page), pageWorkers);
    }

    /**
     * Tries a page up to MAX_ATTEMPTS times, sleeping between tries while the policy allows a
     * retry and the per-poll budget lasts; interruption ends it at once without retry.
     */
    private String sendAuctionPage(HttpRequest request, int page) {
        Throwable last = null;
        // Each attempt opens its own telemetry token so attempts, latency and failures are counted
        // separately.
        for (int attempt = 0; attempt < AdaptiveRetryPolicy.MAX_ATTEMPTS; attempt++) {
            NetworkTelemetry.Token token = networkTelemetry.begin(NetworkTelemetry.Endpoint.ACTIVE_PAGE);
            boolean responseFinished = false;
            try {
                Duration timeout = retryPolicy.attemptTimeout(networkTelemetry.snapshot());
                HttpResponse<String> response = FutureDeadline.await(
                        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()),
                        timeout.plusSeconds(2L), "Auction page " + page);
                networkTelemetry.success(token, response.statusCode(),
                        AuctionResponsePolicy.utf8Bytes(response.body()));
                // After this, a failure comes from response validation, so the token already
                // closed as success is not closed again as a failure.
                responseFinished = true;
                recordResponse(response);
                try {
                    return AuctionResponsePolicy.requireJson(response,
                            AuctionResponsePolicy.MAX_AUCTION_PAGE_BYTES);
                } catch (Exception malformed) {
                    // Only 2xx bodies that fail validation count as malformed; other status codes
                    // fall to the status-error path.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        networkTelemetry.malformed(NetworkTelemetry.Endpoint.ACTIVE_PAGE);
                    }
                    throw malformed;
                }
            } catch (InterruptedException interrupted) {
                if (!responseFinished) networkTelemetry.failure(token, interrupted);
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            } catch (Exception error) {
                last = error;
                if (!responseFinished) networkTelemetry.failure(token, error);
                // A retry needs both a retryable error for this attempt and remaining budget;
                // otherwise the loop stops and the last error is thrown.
                if (retryPolicy.retryable(error, attempt) && retryPolicy.consumeRetry()) {
                    requestRetries.incrementAndGet();
                    networkTelemetry.retry(NetworkTelemetry.Endpoint.ACTIVE_PAGE);
                    long delay = retryPolicy.delayMillis(error, attempt);
                    events.add(EngineEventLog.Level.WARN, "auction-page",
                            "Retrying page " + page + " attempt " + (attempt + 2), delay);
                    // An interrupt during the back-off sleep ends the page instead of retrying, so
                    // a cancelled poll stops quickly.
                    try { Thread.sleep(delay); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new CompletionException(interrupted);
                    }
                    continue;
                }
                break;
            }
        }
        // The generic error appears only if no attempt ran at all.
        throw new CompletionException(last == null ? new IllegalStateException("Auction page failed") : last);
    }

    /**
     * Carries over the scan figures of the current status while refreshing time, sale counts,
     * market keys, derpy and the error text.
     */
    private Status copy(State state, String message, String error) {
        Status old = status;
        return new Status(state, message, ENDPOINT, POLL_MILLIS, lastUpdated, Instant.now(), old.scanMillis(),
                old.fastPathMillis(), old.pages(), old.auctions(), old.newAuctions(), old.opportunities(),
                history.size(), marketKeys(), derpy, error, old.rejectionSummary());
    }

    /**
     * The compare-and-set lets one maintenance task run or wait at a time; the flag clears in
     * finally so a throwing refresh cannot block later ones.
     */
    private void scheduleMaintenance() {
        if (!maintenanceRunning.compareAndSet(false, true)) return;
        maintenanceWorker.execute(() -> {
            try {
                refreshSaleEvidence();
                refreshBazaar();
                refreshMayor();
            } finally {
                maintenanceRunning.set(false);
            }
        });
    }

    /**
     * Maintenance failures are logged and recorded only; they never change the poll status or
     * backoff.
     */
    private void maintenanceFailure(String component, Exception error) {
        String message = rootMessage(error);
        events.add(EngineEventLog.Level.WARN, component, message, -1);
        LOGGER.warn("{} refresh failed: {}", component, message);
    }

    /**
     * Warns at most every ten minutes, and only after ten minutes without a flip, counted from
     * start when none has been found yet.
     */
    private void maybeWarnNoFlips() {
        long now = System.currentTimeMillis();
        long since = lastFlipAt > 0L ? lastFlipAt : startedAt;
        if (now - since < 10L * 60L * 1_000L || now - lastHealthWarningAt < 10L * 60L * 1_000L) return;
        lastHealthWarningAt = now;
        String message = "No flips passed filters in the last 10 minutes. "
                + evaluatedTotal.get() + " auctions were evaluated. Cumulative rejection reasons: "
                + rejectionLedger.summary(3) + ".";
        events.add(EngineEventLog.Level.WARN, "diagnostics", message, -1);
        healthObserver.accept(message);
    }

    private static long elapsedMillis(long startedNanos) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos); }

    /**
     * Counts market keys backed by at least four sales as of now.
     */
    private int marketKeys() { return history.qualifiedKeyCount(Instant.now(), 4); }

    /**
     * Follows the cause chain to its deepest exception and uses its message, or its simple class
     * name when that message is null or blank.
     */
    private static String rootMessage(Throwable error) {
        Throwable value = error;
        while (value.getCause() != null) value = value.getCause();
        String message = value.getMessage();
        return message == null || message.isBlank() ? value.getClass().getSimpleName() : message;
    }

    /**
     * Updates response counters and rate-limit fields; only status 200 counts as a success, so
     * other 2xx codes count as errors.
     */
    private void recordResponse(HttpResponse<String> response) {
        lastResponseAt = System.currentTimeMillis();
        responseBytes.addAndGet(AuctionResponsePolicy.utf8Bytes(response.body()));
        if (response.statusCode() == 200) httpSuccesses.incrementAndGet();
        else if (response.statusCode() == 429) httpRateLimits.incrementAndGet();
        else httpErrors.incrementAndGet();
        // Rate-limit fields change only when the headers yield a limit, so responses without them
        // keep the last known values.
        var limit = AuctionResponsePolicy.rateLimit(response.headers(), lastResponseAt);
        if (limit.limit() >= 0) {
            rateLimitLimit = limit.limit();
            rateLimitRemaining = limit.remaining();
            rateLimitResetAt = limit.resetAtMillis();
            if (limit.nearlyExhausted()) events.add(EngineEventLog.Level.WARN,
                    "rate-limit", limit.describe(), -1);
        }
    }

    /**
     * Walks the cause chain so a status error wrapped in completion or execution exceptions still
     * supplies its Retry-After.
     */
    private static AuctionResponsePolicy.HttpStatusException findStatus(Throwable error) {
        for (Throwable value = error; value != null; value = value.getCause()) {
            if (value instanceof AuctionResponsePolicy.HttpStatusException status) return status;
        }
        return null;
    }

    /**
     * Sets closed first so a tick that still runs does nothing, then cancels the poll and stops
     * all four executors without waiting.
     */
    @Override
    public void close() {
        closed = true;
        Future<?> running = activePoll;
        if (running != null) running.cancel(true);
        scheduler.shutdownNow();
        pollWorker.shutdownNow();
        pageWorkers.shutdownNow();
        maintenanceWorker.shutdownNow();
        events.add(EngineEventLog.Level.INFO, "lifecycle", "Finder stopped", -1);
    }
}
