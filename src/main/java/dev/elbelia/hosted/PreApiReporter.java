/*
 * Sends two kinds of passive JSON POST reports to endpoints derived from the configured provider
 * endpoint. The first kind is parsed listing hints (seller, item, price, optional seller UUID),
 * sent at once by report. The second kind is auction ids the client saw, which are queued and sent
 * by drainObservedQueue. Both paths share the recentlySent dedupe map, the HttpClient and the
 * inFlight counter, which caps concurrent requests at four. Completion callbacks update atomic
 * counters and last-code fields that status() copies out. A failed observed submission is queued
 * again once after 750 ms, and close() stops retries and clears queued and dedupe state.
 */
package dev.elbelia.hosted;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.elbelia.telemetry.ProviderEndpoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional passive PreAPI verification path. It reports seller, item text and price hints as well as
 * client-observed auction ids to the configured provider.
 */
public final class PreApiReporter implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-preapi");
    private static final Gson GSON = new Gson();
    /**
     * Caps recentlySent: report sends nothing new once it holds this many entries, and prune only
     * starts scanning at a quarter of it (512).
     */
    private static final int MAX_RECENT_HINTS = 2048;
    private static final int MAX_OBSERVED_QUEUE = 256;
    /**
     * Compared against the decoded body's character count, not its byte length.
     */
    private static final int MAX_OBSERVED_RESPONSE_BYTES = 32 * 1024;
    /**
     * Attempts start at 0, so a value of 1 allows at most two deliveries of one observed auction.
     */
    private static final int MAX_OBSERVED_RETRIES = 1;
    private final BackendSettingsManager settings;
    private final Supplier<String> bearer;
    private final String clientVersion;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    /**
     * Keys are "seller:price:item" for hints and "auction:<32 hex>" for observed ids. Values are
     * the last send time in epoch ms, so both paths count toward MAX_RECENT_HINTS.
     */
    private final Map<String, Long> recentlySent = new ConcurrentHashMap<>();
    /**
     * Counts requests from both paths between submission and completion; report drops hints and
     * drainObservedQueue stops dequeuing while it is at 4.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Guards observedQueue, since ArrayDeque is not thread-safe, and keeps the dedupe check, the
     * queue-size check and the enqueue atomic.
     */
    private final Object observedLock = new Object();
    private final Deque<ObservedRequest> observedQueue = new ArrayDeque<>();
    private final Map<String, AtomicLong> observedResultCodes = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so retries run one after another and do not keep the JVM alive.
     */
    private final ScheduledExecutorService observedRetryExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "elbelia-preapi-observed-retry");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong verified = new AtomicLong();
    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong acceptedInGrace = new AtomicLong();
    private final AtomicLong notYetVisible = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong observedAuctionIds = new AtomicLong();
    private final AtomicLong observedAccepted = new AtomicLong();
    private final AtomicLong observedRejected = new AtomicLong();
    private final AtomicLong observedFailed = new AtomicLong();
    private final AtomicLong observedDropped = new AtomicLong();
    /**
     * Last-value fields are volatile because HTTP completion threads write them and status() reads
     * them from other threads.
     */
    private volatile String lastCode = "none";
    private volatile String lastObservedCode = "none";
    /**
     * Stays -1 until a hint response carries listingAgeMs.
     */
    private volatile long lastListingAgeMs = -1;
    private volatile long lastResponseAt;
    private volatile boolean closed;

    public PreApiReporter(BackendSettingsManager settings) {
        // With an empty bearer, hints go out without an Authorization header, and
        // reportObservedAuction returns before queuing anything.
        this(settings, () -> "", "unknown");
    }

    public PreApiReporter(BackendSettingsManager settings, Supplier<String> bearer) {
        this(settings, bearer, "unknown");
    }

    public PreApiReporter(BackendSettingsManager settings, Supplier<String> bearer, String clientVersion) {
        this.settings = settings;
        this.bearer = bearer;
        // Null or blank becomes "unknown"; the value only feeds the User-Agent header.
        this.clientVersion = clientVersion != null && !clientVersion.isBlank()
                ? clientVersion.strip()
                : "unknown";
    }

    public void report(PreApiLoreParser.Hint hint) {
        report(hint, null);
    }

    public void report(PreApiLoreParser.Hint hint, String sellerUuid) {
        BackendSettings current = settings.settings();
        // Hints are not queued: when sharing is off, the reporter is closed or four requests are
        // in flight, the hint is dropped.
        if (closed || !current.enabled() || !current.preApiSharing() || inFlight.get() >= 4) return;
        long now = System.currentTimeMillis();
        prune(now);
        if (recentlySent.size() >= MAX_RECENT_HINTS) return;
        // Only the seller name is lowercased, so the same item name in different case counts as a
        // distinct hint.
        String key = hint.sellerName().toLowerCase(Locale.ROOT) + ':' + hint.price() + ':' + hint.itemName();
        // Chosen from the raw argument, so a sellerUuid that later fails validation still gets the
        // 750 ms window.
        long repeatAfter = sellerUuid == null ? 10_000L : 750L;
        Long previous = recentlySent.putIfAbsent(key, now);
        // Example without UUID: sent at t=0 and seen again at t=5000, 5000 < 10000 so it returns
        // without refreshing the stored time. The window therefore counts from the last actual
        // send.
        if (previous != null && now - previous < repeatAfter) return;
        recentlySent.put(key, now);
        // The dedupe entry is already written here, so a hint whose endpoint fails to resolve is
        // still suppressed for its window.
        final URI endpoint;
        try {
            endpoint = hintEndpoint(current.endpoint());
        } catch (RuntimeException invalid) {
            return;
        }

        // Dashes are removed and the rest must be 32 hex digits in any case; otherwise it is sent
        // as null and the source becomes AUCTION_BROWSER.
        String cleanUuid = sellerUuid == null ? null : sellerUuid.replace("-", "");
        if (cleanUuid != null && !cleanUuid.matches("(?i)[0-9a-f]{32}")) {
            cleanUuid = null;
        }
        String source = cleanUuid == null ? "AUCTION_BROWSER" : "OWN_AUCTION";
        String json = GSON.toJson(new Payload(
                hint.sellerName(),
                cleanUuid,
                hint.itemName(),
                hint.price(),
                now,
                source
        ));
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .header("User-Agent", "ElbeLia-Fabric/" + clientVersion);
        String credential = bearer.get();
        if (credential != null && !credential.isBlank()) {
            builder.header("Authorization", "Bearer " + credential);
        }
        HttpRequest request = builder.POST(HttpRequest.BodyPublishers.ofString(json)).build();
        // Incremented before sending and decremented in the completion callback, which also runs
        // on network errors.
        inFlight.incrementAndGet();
        submitted.incrementAndGet();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> {
                    inFlight.decrementAndGet();
                    lastResponseAt = System.currentTimeMillis();
                    if (error != null) {
                        failed.incrementAndGet();
                        lastCode = "network_error";
                        LOGGER.debug("Passive PreAPI hint delivery failed: network_error");
                        return;
                    }
                    try {
                        // Gson returns null for an empty body, which is recorded as
                        // invalid_response.
                        Result body = GSON.fromJson(response.body(), Result.class);
                        lastCode = body == null ? "invalid_response" : String.valueOf(body.code());
                        if (body != null && body.listingAgeMs() != null) {
                            lastListingAgeMs = body.listingAgeMs();
                        }
                        // Counts any response that names an auction id, whether or not it was
                        // accepted.
                        if (body != null && body.auctionId() != null) {
                            verified.incrementAndGet();
                        }
                        if (body != null && body.accepted()) {
                            accepted.incrementAndGet();
                            if (Boolean.TRUE.equals(body.inBuyGrace())) {
                                acceptedInGrace.incrementAndGet();
                            }
                        }
                        if (body != null && "not_yet_visible".equals(body.code())) {
                            notYetVisible.incrementAndGet();
                        }
                        // A 4xx/5xx body can still set lastCode and other counters; the status
                        // only adds to failed.
                        if (response.statusCode() >= 400) {
                            failed.incrementAndGet();
                        }
                    } catch (RuntimeException invalid) {
                        failed.incrementAndGet();
                        lastCode = "invalid_response";
                    }
                });
    }

    public void reportObservedAuction(String auctionId, String source) {
        reportObservedAuction(auctionId, source, null);
    }

    public void reportObservedAuction(String auctionId, String source, Consumer<ObservedResult> completion) {
        BackendSettings current = settings.settings();
        // Dashes removed and lowercased; null becomes "" and fails the 32-hex check.
        String normalized = auctionId == null ? "" : auctionId.replace("-", "").toLowerCase(Locale.ROOT);
        if (closed || !current.enabled() || !current.preApiSharing() || !normalized.matches("[0-9a-f]{32}")) return;

        long now = System.currentTimeMillis();
        prune(now);
        String key = "auction:" + normalized;
        // An unknown or malformed source falls back to CLIENT_VIEWAUCTION instead of rejecting the
        // report.
        String cleanSource = source != null && source.matches("[A-Z0-9_:-]{1,48}")
                ? source
                : "CLIENT_VIEWAUCTION";
        // Observed reports need a credential; it is captured now and reused by any retry.
        String credential = bearer.get();
        if (credential == null || credential.isBlank()) return;

        synchronized (observedLock) {
            Long previous = recentlySent.putIfAbsent(key, now);
            // The same auction id is not reported again within 5 minutes; a later report restarts
            // the window.
            if (previous != null && now - previous < 300_000L) return;
            recentlySent.put(key, now);
            if (observedQueue.size() >= MAX_OBSERVED_QUEUE) {
                // The two-argument remove deletes only the entry this call wrote, so a later
                // report of the same id is not blocked by a queue-full drop.
                recentlySent.remove(key, now);
                observedDropped.incrementAndGet();
                lastObservedCode = "client_observed_queue_full";
                return;
            }
            observedQueue.addLast(new ObservedRequest(normalized, cleanSource, now, credential, 0, completion));
        }
        // Called outside the lock because drainObservedQueue takes observedLock itself.
        drainObservedQueue();
    }

    public Status status() {
        int pending;
        // Only the queue size is read under the lock; the counters are read one by one, so the
        // Status is not a single atomic snapshot.
        synchronized (observedLock) {
            pending = observedQueue.size();
        }
        return new Status(submitted.get(), verified.get(), accepted.get(), acceptedInGrace.get(), notYetVisible.get(),
                failed.get(), inFlight.get(), lastCode, lastListingAgeMs, lastResponseAt,
                observedAuctionIds.get(), observedAccepted.get(), observedRejected.get(), observedFailed.get(),
                observedDropped.get(), pending, lastObservedCode, observedResultSnapshot());
    }

    /**
     * Package-private static wrappers around ProviderEndpoint; any RuntimeException they throw is
     * treated by callers as an invalid endpoint.
     */
    static URI hintEndpoint(String websocketEndpoint) {
        return ProviderEndpoint.preApi(websocketEndpoint);
    }

    static URI observedAuctionEndpoint(String websocketEndpoint) {
        return ProviderEndpoint.observedAuction(websocketEndpoint);
    }

    private void prune(long now) {
        // Below 512 entries nothing expires, so dedupe timestamps live until the table reaches
        // that size.
        if (recentlySent.size() < MAX_RECENT_HINTS / 4) return;
        Iterator<Map.Entry<String, Long>> iterator = recentlySent.entrySet().iterator();
        while (iterator.hasNext()) {
            // Auction keys use the same 30 s age as hints, so while the table holds 512 or more
            // entries an auction id can be sent again before its 5-minute window ends.
            if (now - iterator.next().getValue() > 30_000) {
                iterator.remove();
            }
        }
    }

    private void drainObservedQueue() {
        synchronized (observedLock) {
            // submitObserved increments inFlight before returning, so this loop sees each new
            // request and stops at four. Completion callbacks call back here to refill.
            while (!closed && inFlight.get() < 4 && !observedQueue.isEmpty()) {
                submitObserved(observedQueue.removeFirst());
            }
        }
    }

    private void submitObserved(ObservedRequest request) {
        final URI endpoint;
        try {
            // Resolved from the current settings on every attempt. An invalid endpoint counts as a
            // failure with no retry and no completion callback.
            endpoint = observedAuctionEndpoint(settings.settings().endpoint());
        } catch (RuntimeException invalid) {
            observedFailed.incrementAndGet();
            recordObservedCode("provider_endpoint_invalid");
            return;
        }
        String json = GSON.toJson(new ObservedAuctionPayload(
                request.auctionId(), request.observedAt(), request.source()));
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .header("User-Agent", "ElbeLia-Fabric/" + clientVersion)
                .header("Authorization", "Bearer " + request.credential());
        inFlight.incrementAndGet();
        // Counts every attempt, retries included; this is reported as observedSubmitted.
        observedAuctionIds.incrementAndGet();
        try {
            client.sendAsync(builder.POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                            HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, error) -> {
                        inFlight.decrementAndGet();
                        lastResponseAt = System.currentTimeMillis();
                        if (error != null) {
                            observedFailed.incrementAndGet();
                            failed.incrementAndGet();
                            lastObservedCode = "observed_auction_network_error";
                            recordObservedCode(lastObservedCode);
                            scheduleObservedRetry(request);
                            drainObservedQueue();
                            return;
                        }
                        // Oversized or missing bodies are retried like network errors.
                        if (response.body() == null || response.body().length() > MAX_OBSERVED_RESPONSE_BYTES) {
                            observedFailed.incrementAndGet();
                            failed.incrementAndGet();
                            lastObservedCode = "observed_auction_response_too_large";
                            recordObservedCode(lastObservedCode);
                            scheduleObservedRetry(request);
                            drainObservedQueue();
                            return;
                        }
                        try {
                            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                            // A missing or null accepted field counts as a rejection.
                            boolean accepted = body.has("accepted") && !body.get("accepted").isJsonNull()
                                    && body.get("accepted").getAsBoolean();
                            String code = bounded(body, "code", 64);
                            // Example: a 503 with no code in its body records
                            // "observed_auction_http_503".
                            if (code.isBlank()) code = "observed_auction_http_" + response.statusCode();
                            lastObservedCode = code;
                            recordObservedCode(code);
                            if (accepted) {
                                observedAccepted.incrementAndGet();
                            } else {
                                observedRejected.incrementAndGet();
                            }
                            if (response.statusCode() >= 400) {
                                failed.incrementAndGet();
                            }
                            // Runs only for parsed responses. A 429, 5xx or verification_failed
                            // result is also retried, so the callback can fire once per attempt
                            // for the same id.
                            notifyCompletion(request, code, accepted);
                            LOGGER.debug("Client-observed UUID {} canonical pricing result: {}",
                                    request.auctionId().substring(0, 8), code);
                            if (response.statusCode() == 429 || response.statusCode() >= 500
                                    || "verification_failed".equals(code)) {
                                scheduleObservedRetry(request);
                            }
                        } catch (RuntimeException invalid) {
                            observedFailed.incrementAndGet();
                            failed.incrementAndGet();
                            lastObservedCode = "observed_auction_invalid_response";
                            recordObservedCode(lastObservedCode);
                            scheduleObservedRetry(request);
                        }
                        drainObservedQueue();
                    });
        } catch (RuntimeException error) {
            // A synchronous failure never reaches whenComplete, so the counter taken above is
            // released here.
            inFlight.decrementAndGet();
            observedFailed.incrementAndGet();
            failed.incrementAndGet();
            lastObservedCode = "observed_auction_submit_error";
            recordObservedCode(lastObservedCode);
            scheduleObservedRetry(request);
        }
    }

    private void scheduleObservedRetry(ObservedRequest request) {
        // Only attempt 0 is retried.
        if (request.attempt() >= MAX_OBSERVED_RETRIES || closed) return;
        // Retry through the same bounded queue/drain path. This prevents bursts
        // of simultaneous 429/5xx responses from dispatching outside the client
        // in-flight limit once their individual timers expire.
        observedRetryExecutor.schedule(() -> {
            if (closed) return;
            synchronized (observedLock) {
                String key = "auction:" + request.auctionId();
                // Removing and re-putting the key restarts the five-minute dedupe window from the
                // retry time.
                recentlySent.remove(key);
                // When the queue is full the retry is dropped for good and counted as dropped.
                if (observedQueue.size() >= MAX_OBSERVED_QUEUE) {
                    observedDropped.incrementAndGet();
                    lastObservedCode = "client_observed_queue_full";
                    return;
                }
                recentlySent.put(key, System.currentTimeMillis());
                observedQueue.addLast(new ObservedRequest(request.auctionId(), request.source(),
                        System.currentTimeMillis(), request.credential(), request.attempt() + 1,
                        request.completion()));
            }
            drainObservedQueue();
        }, 750, TimeUnit.MILLISECONDS);
    }

    private void recordObservedCode(String code) {
        // One counter per distinct code; server codes are capped at 64 characters by bounded.
        observedResultCodes.computeIfAbsent(code, ignored -> new AtomicLong()).incrementAndGet();
    }

    private void notifyCompletion(ObservedRequest request, String code, boolean accepted) {
        if (request.completion() == null) return;
        try {
            request.completion().accept(new ObservedResult(request.auctionId(), code, accepted));
        } catch (RuntimeException ignored) {
            LOGGER.debug("Observed-auction completion callback failed");
        }
    }

    private Map<String, Long> observedResultSnapshot() {
        // Each counter is read separately, and the result is wrapped immutably so callers cannot
        // change it.
        Map<String, Long> result = new HashMap<>();
        observedResultCodes.forEach((key, value) -> result.put(key, value.get()));
        return Map.copyOf(result);
    }

    private static String bounded(JsonObject value, String key, int maximum) {
        if (!value.has(key) || value.get(key).isJsonNull()) return "";
        // Control characters become spaces, whitespace runs collapse and the ends are stripped, so
        // "a\n\tb  " becomes "a b". Non-string values such as an object throw, which
        // submitObserved records as an invalid response.
        String text = value.get(key).getAsString().replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").strip();
        return text.substring(0, Math.min(text.length(), maximum));
    }

    @Override
    public void close() {
        // Set first so drain loops and pending retry tasks stop. Requests already sent are not
        // cancelled; their callbacks still update counters.
        closed = true;
        observedRetryExecutor.shutdownNow();
        recentlySent.clear();
        synchronized (observedLock) {
            observedQueue.clear();
        }
    }

    /**
     * Field names become the JSON keys; Gson leaves out a null sellerUuid by default.
     */
    private record Payload(String sellerName, String sellerUuid, String itemName, long price,
                           long observedAt, String source) {}
    private record ObservedAuctionPayload(String auctionId, long observedAt, String source) {}
    private record ObservedRequest(String auctionId, String source, long observedAt,
                                   String credential, int attempt,
                                   Consumer<ObservedResult> completion) {}
    public record ObservedResult(String auctionId, String code, boolean accepted) {}
    /**
     * accepted is primitive, so it reads as false when the field is absent.
     */
    private record Result(boolean accepted, String code, String auctionId, Long listingAgeMs, Boolean inBuyGrace,
                          Long purchasableAt) {}

    public record Status(long submitted, long verified, long accepted, long acceptedInGrace, long notYetVisible,
                         long failed, int inFlight, String lastCode, long lastListingAgeMs, long lastResponseAt,
                         long observedSubmitted, long observedAccepted, long observedRejected, long observedFailed,
                         long observedDropped, int observedPending, String lastObservedCode,
                         Map<String, Long> observedResultCodes) {}
}
