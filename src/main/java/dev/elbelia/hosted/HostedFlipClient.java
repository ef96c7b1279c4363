/*
 * Keeps one WebSocket subscription to the hosted feed alive and passes each flip it delivers to
 * the intake function, counting the outcomes. forceReconnect clears the stop flag and schedules
 * connect on a single daemon thread. connect opens the socket and sends the subscribe message once
 * it opens; failures go through retryLater, which reschedules connect with doubling delays. The
 * Listener joins frames and hands each full message to handle, which drops repeated sequences,
 * records server rejections for whyRejections and counts intake results. Counters and state change
 * only under this object's monitor.
 */
package dev.elbelia.hosted;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hosted flip feed: a WebSocket to the backend's endpoint, with the device token as bearer.
 * After {"type":"subscribe","matchBackendFilters","lastSequence","clientVersion"} the server
 * answers {"type":"subscribed"} and then sends sequenced messages, replayed ones flagged "replay":
 * {"type":"flip","sequence","backendAccepted","flip":{...}} and
 * {"type":"rejected","sequence","reason","candidate":{...}}. Each flip goes through the same intake
 * as the local finder's; in backend-match mode only flips the server accepted are taken.
 */
public final class HostedFlipClient implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-hosted-feed");
    /**
     * At most 50 rejected candidates are kept.
     */
    private static final int WHY_LIMIT = 50;
    /**
     * Instant fields in flip JSON are read as epoch milliseconds, the same unit receivedAt is
     * stamped in below.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Instant.class,
            (JsonDeserializer<Instant>) (json, type, context) -> Instant.ofEpochMilli(json.getAsLong())).create();

    /** state: DISABLED, WAITING_FOR_LINK, CONNECTING, LIVE, RECONNECTING or STOPPED. */
    public record Status(String state, String endpoint, long received, long accepted, long rejected, long serverRejected,
                         long sequenceGaps, long outOfOrder, long replayed, long reconnects, long malformed,
                         long lastMessageAt, String lastServerRejection, String lastRejection, String lastError,
                         HostedLatencyTelemetry.Snapshot latency) {}

    /** A server-filtered candidate above the profit floor, with the gate it failed. */
    public record RejectedCandidate(String itemName, long netProfit, String reason, double roiPercent,
                                    int confidencePercent, int riskPercent, int soldSamples, String auctionId) {}

    private final BackendSettingsManager backend;
    private final Supplier<String> bearer;
    private final Supplier<FlipSettings> settings;
    private final Function<FlipOpportunity, FlipInbox.Result> intake;
    private final String clientVersion;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * One daemon thread runs every connect attempt in turn and does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "elbelia-hosted-feed");
        thread.setDaemon(true);
        return thread;
    });
    private final HostedLatencyTelemetry latency = new HostedLatencyTelemetry();
    private final Deque<RejectedCandidate> why = new ArrayDeque<>();
    private WebSocket socket;
    private ScheduledFuture<?> retry;
    /**
     * Starts true, so nothing connects until forceReconnect is called.
     */
    private boolean stopped = true;
    /**
     * Failures since the last subscribed answer; this count drives the backoff.
     */
    private int failures;
    private String state = "DISABLED";
    /**
     * Highest sequence handled so far. It survives reconnects and is sent in subscribe so the
     * server can replay what was missed; zero means none yet.
     */
    private long lastSequence;
    private long received;
    private long accepted;
    private long rejected;
    private long serverRejected;
    private long sequenceGaps;
    private long outOfOrder;
    private long replayed;
    private long reconnects;
    private long malformed;
    private long lastMessageAt;
    private String lastServerRejection = "";
    private String lastRejection = "";
    private String lastError = "";

    /** intake decides each flip (the inbox and its fan-out) and returns the inbox's result. */
    public HostedFlipClient(BackendSettingsManager backend, Supplier<String> bearer, Supplier<FlipSettings> settings,
                            Function<FlipOpportunity, FlipInbox.Result> intake, String clientVersion) {
        this.backend = backend;
        this.bearer = bearer;
        this.settings = settings;
        this.intake = intake;
        this.clientVersion = clientVersion;
    }

    public synchronized Status status() {
        // Built under the lock, so the counters in one status agree with each other.
        return new Status(state, backend.settings().endpoint(), received, accepted, rejected, serverRejected, sequenceGaps,
                outOfOrder, replayed, reconnects, malformed, lastMessageAt, lastServerRejection, lastRejection, lastError,
                latency.snapshot());
    }

    /** Newest first. */
    public synchronized List<RejectedCandidate> whyRejections() {
        return List.copyOf(why);
    }

    /** Drops the connection and connects again now, reading the endpoint afresh; nothing while the backend is off. */
    public synchronized void forceReconnect() {
        stopped = false;
        // Resetting failures makes any later retry start from the minimum delay.
        failures = 0;
        disconnect();
        if (!backend.settings().enabled()) {
            state = "DISABLED";
            return;
        }
        schedule(0L);
    }

    /** Disconnects and stays down until forceReconnect. */
    public synchronized void stop() {
        stopped = true;
        disconnect();
        state = "STOPPED";
    }

    @Override
    public void close() {
        stop();
        executor.shutdownNow();
    }

    private void disconnect() {
        // cancel(false) stops a retry that has not started yet. Clearing socket makes any later
        // callback from the aborted socket fail the listener's identity check, so it schedules no
        // retry.
        if (retry != null) retry.cancel(false);
        if (socket != null) socket.abort();
        socket = null;
    }

    private void schedule(long delayMillis) {
        retry = executor.schedule(this::connect, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Doubles from the minimum reconnect delay up to the maximum, per failure since the last success. */
    static long backoffMillis(BackendSettings settings, int failures) {
        // The multiply happens before the shift. With a 2 s minimum and a 60 s maximum: 0 failures
        // gives 2000, 1 gives 4000, 4 gives 32000, and 5 gives 64000, which is capped to 60000.
        // The shift stops growing at 16.
        long delay = settings.minimumReconnectSeconds() * 1000L << Math.min(failures, 16);
        return Math.min(delay, settings.maximumReconnectSeconds() * 1000L);
    }

    private synchronized void retryLater(String error) {
        // Does nothing after stop, so callbacks from a closed socket cannot restart the feed.
        if (stopped) return;
        lastError = error;
        state = "RECONNECTING";
        reconnects++;
        socket = null;
        // Post-increment: the delay uses the count from before this failure, so the first retry
        // waits the minimum.
        schedule(backoffMillis(backend.settings(), failures++));
    }

    private void connect() {
        String token = bearer.get();
        URI endpoint;
        synchronized (this) {
            if (stopped || !backend.settings().enabled()) return;
            // Without a token the attempt waits and tries again with failures left unchanged, so
            // it polls at a steady delay until an account is linked.
            if (token.isBlank()) {
                state = "WAITING_FOR_LINK";
                schedule(backoffMillis(backend.settings(), failures));
                return;
            }
            endpoint = URI.create(backend.settings().endpoint());
            state = "CONNECTING";
        }
        // A new listener per attempt, so text left over from an old socket never joins a new
        // message.
        Listener listener = new Listener();
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token)
                .header("X-ElbeLia-Version", clientVersion)
                .buildAsync(endpoint, listener)
                .whenComplete((opened, error) -> {
                    if (error != null) {
                        // A failed handshake counts as a failure and retries with backoff.
                        retryLater("connection_failed");
                        return;
                    }
                    synchronized (this) {
                        // If stop ran while the handshake was pending, the new socket is closed
                        // instead of kept.
                        if (stopped) {
                            opened.abort();
                            return;
                        }
                        // Set before subscribing, so the listener's identity checks match this
                        // socket.
                        socket = opened;
                        JsonObject subscribe = new JsonObject();
                        subscribe.addProperty("type", "subscribe");
                        subscribe.addProperty("matchBackendFilters", backend.settings().matchBackendFilters());
                        subscribe.addProperty("lastSequence", lastSequence);
                        subscribe.addProperty("clientVersion", clientVersion);
                        // The state stays CONNECTING until handle sees the subscribed answer.
                        opened.sendText(subscribe.toString(), true);
                    }
                });
    }

    /** One message from the feed; receivedNanos is when its last frame arrived. */
    synchronized void handle(String text, long receivedNanos) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception invalid) {
            // Text that is not a JSON object is counted and dropped, without touching
            // lastMessageAt or the sequence.
            malformed++;
            return;
        }
        lastMessageAt = System.currentTimeMillis();
        // A missing type reads as blank and is counted malformed below; a type given as an object
        // or array throws, and the listener counts it.
        String type = message.has("type") ? message.get("type").getAsString() : "";
        if (type.equals("subscribed")) {
            state = "LIVE";
            // A confirmed subscription resets the backoff, so the next drop retries at the minimum
            // delay.
            failures = 0;
            lastError = "";
            return;
        }
        if (!type.equals("flip") && !type.equals("rejected")) {
            malformed++;
            return;
        }
        // A missing sequence throws here; the listener catches it and counts the message as
        // malformed.
        long sequence = message.get("sequence").getAsLong();
        boolean replay = message.has("replay") && message.get("replay").getAsBoolean();
        if (replay) replayed++;
        if (sequence <= lastSequence) {
            // Already handled: a replay after reconnect is expected, anything else came out of order.
            if (!replay) outOfOrder++;
            return;
        }
        // Counts the skipped numbers: after 10, a message numbered 14 adds 3. Before any message
        // has been handled, no gap is counted.
        if (lastSequence > 0 && sequence > lastSequence + 1) sequenceGaps += sequence - lastSequence - 1;
        lastSequence = sequence;
        // Rejected messages advance the sequence too, so they are not taken again when replayed.
        if (type.equals("rejected")) {
            rejectedCandidate(message);
            return;
        }
        // Counts every new flip message, including ones dropped in backend-match mode below.
        received++;
        JsonObject flip = message.getAsJsonObject("flip");
        // Stamped with the local arrival time, replacing any receivedAt the server sent.
        flip.addProperty("receivedAt", System.currentTimeMillis());
        FlipOpportunity opportunity = GSON.fromJson(flip, FlipOpportunity.class);
        // In backend-match mode, a flip without backendAccepted set to true never reaches the
        // intake.
        if (backend.settings().matchBackendFilters() && !(message.has("backendAccepted") && message.get("backendAccepted").getAsBoolean())) {
            serverRejected++;
            lastServerRejection = "not accepted by the backend";
            return;
        }
        FlipInbox.Result result = intake.apply(opportunity);
        // Milliseconds from the last frame's arrival to the end of the intake decision, for
        // accepted and rejected flips alike.
        latency.record((System.nanoTime() - receivedNanos) / 1_000_000.0D);
        if (result.accepted()) {
            accepted++;
        } else {
            rejected++;
            lastRejection = result.reason();
        }
    }

    /**
     * Runs inside handle's lock. A candidate missing any of the fields read here throws out to the
     * listener.
     */
    private void rejectedCandidate(JsonObject message) {
        serverRejected++;
        String reason = message.get("reason").getAsString();
        lastServerRejection = reason;
        JsonObject candidate = message.getAsJsonObject("candidate");
        RejectedCandidate value = new RejectedCandidate(candidate.get("itemName").getAsString(),
                candidate.get("netProfit").getAsLong(), reason, candidate.get("roiPercent").getAsDouble(),
                candidate.get("confidencePercent").getAsInt(), candidate.get("riskPercent").getAsInt(),
                candidate.get("soldSamples").getAsInt(), candidate.get("auctionId").getAsString());
        // A candidate below the current minimum profit is still counted but not listed: with a
        // 100,000 floor, an 80,000 candidate is skipped.
        if (value.netProfit() < settings.get().minimumNetProfit()) return;
        // Newest first; past 50, the oldest entries are removed.
        why.addFirst(value);
        while (why.size() > WHY_LIMIT) why.removeLast();
    }

    private final class Listener implements WebSocket.Listener {
        /**
         * Collects the frames of one text message until the last flag arrives.
         */
        private final StringBuilder parts = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            parts.append(data);
            if (last) {
                String text = parts.toString();
                // Cleared before handling, so a message that fails does not leak into the next
                // one.
                parts.setLength(0);
                try {
                    // nanoTime is taken when the final frame arrives; this is the start of the
                    // latency measured in handle.
                    handle(text, System.nanoTime());
                } catch (Exception error) {
                    LOGGER.warn("Hosted feed message failed: {}", error.toString());
                    // handle's lock has been released by the time the exception lands here, so the
                    // counter update takes the lock again.
                    synchronized (HostedFlipClient.this) {
                        malformed++;
                    }
                }
            }
            // Asks for the next frame after every one, partial or final; without this the socket
            // stops delivering. The default onOpen requested the first frame.
            webSocket.request(1);
            // Null tells the WebSocket the data may be reused at once, which is fine because it
            // was already copied into parts.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Only the current socket schedules a retry; callbacks from an aborted or replaced
            // socket are ignored. A normal close code is recorded as connection_closed, and any
            // other as connection_lost.
            if (webSocket == socket) retryLater(statusCode == WebSocket.NORMAL_CLOSURE ? "connection_closed" : "connection_lost");
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (webSocket == socket) retryLater("connection_lost");
        }
    }
}
