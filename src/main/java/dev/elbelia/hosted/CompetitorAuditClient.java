/*
 * Uploads observed auction ids to the hosted backend and retries them on a small daemon scheduler.
 * analyze, refresh and markClientReceived normalize the id and record when it was first seen. When
 * the backend and pre-API sharing are both on, they queue one Request per id, risky and
 * clientReceived combination and schedule send. send posts through a Transport, by default an
 * authenticated HTTP POST, and waits up to six seconds. On success it records the key in
 * recentlyStored and reports a Result; on failure finish retries with a doubling delay. Counters
 * and the last outcome code feed status(), and close stops the scheduler and clears every map.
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Uploads observed COFL analyses in the background, with retries. */
public final class CompetitorAuditClient implements AutoCloseable {
    private static final Gson GSON = new Gson();
    /**
     * Upper bound on pending requests. New submissions beyond it are counted as failures and
     * dropped.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * Response bodies longer than this are treated as a failed reply. The check uses the String
     * length in characters.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    private final BackendSettingsManager settings;
    private final Supplier<String> bearer;
    private final Consumer<Result> consumer;
    private final Transport transport;
    private final long retryDelayMs;
    private final HttpClient client;
    /**
     * Four daemon threads run sends and retry delays, so a stalled upload cannot keep the JVM
     * alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "elbelia-cofl-audit");
        t.setDaemon(true);
        return t;
    });
    /**
     * Maps an auction id to the time it was first seen. Entries older than five minutes are pruned
     * on each submit, and at most 2,048 ids are tracked.
     */
    private final Map<String, Long> observedCofl = new ConcurrentHashMap<>();
    /**
     * Maps a request key to the time it was stored, suppressing repeat uploads of the same state
     * for five minutes.
     */
    private final Map<String, Long> recentlyStored = new ConcurrentHashMap<>();
    /**
     * Maps a request key to its queued Request. The Request instance identifies the live task, so
     * stale or cancelled scheduled sends can detect that they have been replaced.
     */
    private final Map<String, Request> pending = new ConcurrentHashMap<>();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong stored = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    /**
     * Holds the most recent outcome or refusal code, which status() shows when nothing more
     * pressing applies.
     */
    private volatile String last = "waiting_for_cofl";
    private volatile boolean closed;

    public CompetitorAuditClient(
            BackendSettingsManager settings,
            Supplier<String> bearer,
            Consumer<Result> consumer) {
        // Public callers get a real HttpClient and a base retry delay of two seconds.
        this(settings, bearer, consumer, null, 2_000L);
    }

    CompetitorAuditClient(
            BackendSettingsManager settings,
            Supplier<String> bearer,
            Consumer<Result> consumer,
            Transport transport,
            long retryDelayMs) {
        this.settings = settings;
        this.bearer = bearer;
        this.consumer = consumer == null ? value -> { } : consumer;
        this.retryDelayMs = retryDelayMs;
        // The HttpClient is built only when no Transport is injected, since only deliver uses it.
        this.client = transport == null
                ? HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
                : null;
        this.transport = transport == null ? this::deliver : transport;
    }

    public void analyze(String auctionId, boolean risky, boolean clientReceived) {
        submit(auctionId, risky, clientReceived, false);
    }

    public void refresh(String auctionId, boolean risky, boolean clientReceived) {
        submit(auctionId, risky, clientReceived, true);
    }

    /**
     * Only acts within five minutes of the id's first sighting, and always uploads the state as
     * not risky and received.
     */
    public void markClientReceived(String auctionId) {
        String id = normalize(auctionId);
        Long first = observedCofl.get(id);
        if (first != null && System.currentTimeMillis() - first <= 300_000L) {
            submit(id, false, true, false);
        }
    }

    /**
     * Synchronized so the check-then-put on pending and the tracking cap cannot interleave between
     * concurrent callers.
     */
    private synchronized void submit(
            String auctionId,
            boolean risky,
            boolean clientReceived,
            boolean force) {
        if (closed) return;
        String id = normalize(auctionId);
        if (id.isBlank()) return;
        long now = System.currentTimeMillis();
        observedCofl.entrySet().removeIf(e -> now - e.getValue() > 300_000L);
        recentlyStored.entrySet().removeIf(e -> now - e.getValue() > 300_000L);
        // A full tracking map still accepts ids it already holds, so known auctions can progress
        // to new states.
        if (observedCofl.size() >= 2_048 && !observedCofl.containsKey(id)) {
            last = "tracking_full";
            return;
        }
        // The first-seen time is kept across refreshes, so every upload for an id carries its
        // original observedAt.
        long first = observedCofl.computeIfAbsent(id, ignored -> now);
        // The id is tracked before this check, so turning sharing on later still reports the
        // original first-seen time.
        if (!enabled()) return;
        // One request per auction state; a forced refresh ignores the recently-stored check.
        String key = id + ":" + risky + ":" + clientReceived;
        // An in-flight request for the same key is never duplicated. A stored one blocks re-upload
        // unless the call is forced.
        if (pending.containsKey(key) || !force && recentlyStored.containsKey(key)) return;
        if (pending.size() >= MAX_QUEUE) {
            last = "queue_full";
            failed.incrementAndGet();
            return;
        }
        Request request = new Request(key, new Payload(id, "SKYCOFL", risky, first, clientReceived));
        pending.put(key, request);
        schedule(request, 0, 0L);
    }

    private boolean enabled() {
        if (!settings.settings().enabled()) {
            last = "backend_disabled";
            return false;
        }
        if (!settings.settings().preApiSharing()) {
            last = "sharing_disabled";
            return false;
        }
        return true;
    }

    /**
     * If the scheduler has already been shut down, the request is dropped from pending so it does
     * not block its key.
     */
    private void schedule(Request request, int attempt, long delay) {
        if (closed) return;
        try {
            scheduler.schedule(() -> send(request, attempt), delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            pending.remove(request.key(), request);
        }
    }

    /**
     * Exits if close() cleared pending or another Request now owns the key, so leftover scheduled
     * tasks do nothing.
     */
    private void send(Request request, int attempt) {
        if (closed || pending.get(request.key()) != request) return;
        if (!enabled()) {
            pending.remove(request.key(), request);
            return;
        }
        // The credential is read at send time, so a device linked during a retry delay is picked
        // up on the next attempt.
        String credential = bearer.get();
        if (credential == null || credential.isBlank()) {
            finish(request, attempt, "not_linked", true);
            return;
        }
        try {
            submitted.incrementAndGet();
            Reply response = transport.send(request.payload(), credential).get(6, TimeUnit.SECONDS);
            // Only 401, 429 and 5xx statuses are retried. For example, a 404 ends as http_404 and
            // a 503 is retried. A 200 whose body is too long ends as http_200 without a retry.
            if (response.status() < 200 || response.status() >= 300 || response.body().length() > MAX_RESPONSE_BYTES) {
                finish(request, attempt, "http_" + response.status(),
                        response.status() == 401 || response.status() == 429 || response.status() >= 500);
                return;
            }
            // A body that is not a JSON object throws here and is handled as a retryable error.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // Only a JSON boolean true counts as acceptance. A missing field, a string or false
            // all lead to a retry.
            if (!json.has("accepted")
                    || !json.get("accepted").isJsonPrimitive()
                    || !json.get("accepted").getAsJsonPrimitive().isBoolean()
                    || !json.get("accepted").getAsBoolean()) {
                finish(request, attempt, "not_acknowledged", true);
                return;
            }
            // recentlyStored is filled before the pending entry is removed, so a concurrent submit
            // always finds the key in one of the two maps.
            recentlyStored.put(request.key(), System.currentTimeMillis());
            pending.remove(request.key(), request);
            stored.incrementAndGet();
            last = "stored";
            boolean acceptedByBackend = json.has("acceptedByBackend")
                    && !json.get("acceptedByBackend").isJsonNull()
                    && json.get("acceptedByBackend").getAsBoolean();
            consumer.accept(new Result(
                    request.payload().auctionId(),
                    "stored",
                    "shadow audit",
                    acceptedByBackend));
        } catch (Exception error) {
            // Restores the interrupt flag before treating the interruption like a timeout or
            // transport error.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            finish(request, attempt, "transport_or_response_error", true);
        }
    }

    /**
     * Each failed attempt counts once in failed. Attempts 0 to 2 are retried and attempt 3 is
     * final, giving at most four sends. With a 2,000 ms base, the waits are 2,000, 4,000 and 8,000
     * ms.
     */
    private void finish(Request request, int attempt, String code, boolean retryable) {
        last = code;
        failed.incrementAndGet();
        if (closed || !retryable || attempt >= 3) {
            pending.remove(request.key(), request);
            return;
        }
        schedule(request, attempt + 1, retryDelayMs * (1L << attempt));
    }

    /**
     * The endpoint is resolved from the current settings on every call, so endpoint changes apply
     * to queued retries. The five-second request timeout falls within the six-second wait in send.
     */
    private CompletableFuture<Reply> deliver(Payload payload, String credential) {
        URI endpoint = ProviderEndpoint.competitorObservations(settings.settings().endpoint());
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + credential)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new Reply(response.statusCode(), response.body()));
    }

    /**
     * A disabled backend, disabled sharing or a missing credential take precedence over last. For
     * example, the result might read "submitted/stored/failed 3/2/1 • pending 0 • stored".
     */
    public String status() {
        String state = !settings.settings().enabled()
                ? "backend_disabled"
                : !settings.settings().preApiSharing()
                ? "sharing_disabled"
                : bearer.get() == null || bearer.get().isBlank() ? "not_linked" : last;
        return "submitted/stored/failed " + submitted.get() + "/" + stored.get()
                + "/" + failed.get() + " • pending " + pending.size() + " • " + state;
    }

    @Override
    public void close() {
        // closed is set first so running and scheduled tasks stop instead of rescheduling.
        // shutdownNow then interrupts sends in progress.
        closed = true;
        scheduler.shutdownNow();
        pending.clear();
        observedCofl.clear();
        recentlyStored.clear();
        if (client != null) client.shutdownNow();
    }

    /**
     * Removes hyphens and lowercases the id. Anything that is not then 32 hex digits becomes an
     * empty string, which submit ignores.
     */
    private static String normalize(String value) {
        String id = value == null ? "" : value.replace("-", "").toLowerCase(Locale.ROOT);
        return id.matches("[0-9a-f]{32}") ? id : "";
    }

    /**
     * Serialized with Gson as the JSON request body, so renaming a component changes the field
     * sent to the backend.
     */
    record Payload(String auctionId, String provider, boolean risky, long observedAt, boolean clientReceived) { }

    private record Request(String key, Payload payload) { }

    /**
     * Sends one payload with a credential. The package-private constructor accepts a replacement,
     * and the default is deliver.
     */
    interface Transport {
        CompletableFuture<Reply> send(Payload payload, String credential);
    }

    record Reply(int status, String body) { }
    public record Result(String auctionId, String code, String reason, boolean acceptedByBackend) { }
}
