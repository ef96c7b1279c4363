/*
 * Keeps one WebSocket bridge to the backend open and streams local telemetry events over it. Each
 * durable frame must be acknowledged before the next one is sent, while transport frames such as
 * HELLO, HEARTBEAT, ACK and NACK go out from a separate urgent queue. After construction, state is
 * changed on one single-thread scheduled executor, apart from the closed flag set by close.
 * Transport callbacks, HTTP completions and public requests are re-posted onto that executor, and
 * a generation counter makes callbacks from older connections do nothing. A 250 ms maintenance
 * tick checks settings, connects with backoff, retries unacknowledged frames and queues
 * heartbeats. Durable sequence numbers and the in-flight frame are saved through
 * TelemetryResumeStore so a restart can resume; start must be called before any of this runs.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.elbelia.hosted.AccountSyncClient;
import dev.elbelia.hosted.BackendSettingsManager;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public final class TelemetryBridgeClient implements AutoCloseable {
    /**
     * serializeNulls keeps null members when a pending event's JSON is written; the same instance
     * also builds the rotation request body.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Upper bound on how many local events one drainLocalEvents call pulls from the provider.
     */
    private static final int LOCAL_DRAIN = 128;
    /**
     * When the urgent queue already holds this many frames, enqueueUrgent drops the connection
     * rather than growing further.
     */
    private static final int MAX_URGENT = 64;
    /**
     * An unacknowledged frame is resent every 5 s; with 3 retries the timeline from sentAt t0 is
     * resends at t0+5 s, +10 s and +15 s, then a disconnect at t0+20 s.
     */
    private static final long ACK_TIMEOUT_MILLIS = 5_000L;
    private static final int MAX_ACK_RETRIES = 3;
    /**
     * 16 * 1024 = 16384 bytes; a larger rotation response is rejected as
     * rotation_response_invalid.
     */
    private static final int MAX_ROTATION_BODY_BYTES = 16 * 1024;

    private final BackendSettingsManager backend;
    private final AccountSyncClient account;
    private final LocalTelemetryProvider provider;
    private final String clientVersion;
    private final HttpClient http;
    private final TelemetryBridgeTransport transport;
    private final TelemetryResumeStore resumeStore;
    private final ScheduledExecutorService executor;
    /**
     * Durable events waiting to be sent, each stored as serialized JSON with a coalesce key and a
     * critical flag.
     */
    private final BoundedTelemetryQueue pending = new BoundedTelemetryQueue();
    /**
     * Transport and control frames that pump sends ahead of pending events; emptied on every open
     * and every disconnect.
     */
    private final ArrayDeque<Outbound> urgent = new ArrayDeque<>();
    /**
     * Base for the uptime value carried in HEARTBEAT payloads.
     */
    private final long startedAt = System.currentTimeMillis();
    private final TelemetrySequencer sequencer = new TelemetrySequencer();
    private TelemetryBridgeTransport.Connection socket;
    /**
     * Non-null while an open is in progress, which stops maintenance from starting a second
     * connect.
     */
    private CompletableFuture<TelemetryBridgeTransport.Connection> connecting;
    /**
     * The single durable frame sent but not yet acknowledged; a sentAt of 0 marks it for resending
     * once the server welcomes the connection.
     */
    private Waiting awaitingAck;
    /**
     * Raised by every connect and every disconnect; callbacks carrying an older attempt number are
     * ignored.
     */
    private long generation;
    /**
     * Wall-clock millis before which maintenance will not start a connect; 0 means at the next
     * tick.
     */
    private long nextConnectAt;
    /**
     * Current backoff base, reset to the minimum on each successful open and doubled by
     * scheduleReconnect.
     */
    private long reconnectDelay;
    private long reconnects;
    /**
     * Highest durable outbound sequence the backend has acknowledged; pending frames are rolled
     * back to it when discarded.
     */
    private long acknowledgedSequence;
    private long sequenceGaps;
    private long lastHeartbeatAt;
    /**
     * Default heartbeat interval, replaced by the value in WELCOME and reset to 15 on each open.
     */
    private int heartbeatSeconds = 15;
    /**
     * True while a sendText has not completed; only one write is outstanding at a time.
     */
    private boolean sending;
    /**
     * Set by WELCOME; pending durable events and server controls are only handled once it is true.
     */
    private boolean welcomed;
    private boolean closed;
    /**
     * The first maintenance tick records the privacy flags without acting; later ticks compare
     * against them.
     */
    private boolean privacyStateInitialized;
    private boolean lastAnonymization;
    private boolean lastChatTelemetry;
    private String state = "DISABLED";
    private String lastError = "";
    /**
     * Agent id the persisted resume data belongs to; a different id in settings wipes all sequence
     * state.
     */
    private String resumeAgentId = "";

    /**
     * Builds an HttpClient with an 8 s connect timeout and uses the default JDK transport.
     */
    public TelemetryBridgeClient(
            BackendSettingsManager backend,
            AccountSyncClient account,
            LocalTelemetryProvider provider,
            String clientVersion
    ) {
        // The default resume file lives under config/elbelia relative to the working directory.
        this(backend, account, provider, clientVersion, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build(), null, new TelemetryResumeStore(Path.of("config", "elbelia", "provider-resume.json")));
    }

    /**
     * Lets a caller supply the HttpClient while keeping the default transport and resume file.
     */
    TelemetryBridgeClient(
            BackendSettingsManager backend,
            AccountSyncClient account,
            LocalTelemetryProvider provider,
            String clientVersion,
            HttpClient http
    ) {
        this(backend, account, provider, clientVersion, http, null, new TelemetryResumeStore(Path.of("config", "elbelia", "provider-resume.json")));
    }

    /**
     * A null transport is replaced by a JdkTelemetryBridgeTransport on the same HttpClient, so the
     * socket and rotation requests share one client.
     */
    TelemetryBridgeClient(
            BackendSettingsManager backend,
            AccountSyncClient account,
            LocalTelemetryProvider provider,
            String clientVersion,
            HttpClient http,
            TelemetryBridgeTransport transport,
            TelemetryResumeStore resumeStore
    ) {
        this.backend = Objects.requireNonNull(backend);
        this.account = Objects.requireNonNull(account);
        this.provider = Objects.requireNonNull(provider);
        // The version is passed through TelemetrySanitizer.text with a limit of 64 before being
        // used in HELLO, the connect call and the rotation header.
        this.clientVersion = TelemetrySanitizer.text(clientVersion, 64);
        this.http = Objects.requireNonNull(http);
        this.transport = transport == null ? new JdkTelemetryBridgeTransport(http) : transport;
        this.resumeStore = Objects.requireNonNull(resumeStore);
        // One daemon thread serializes all bridge work, so the fields above need no locking, and
        // it does not keep the JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "elbelia-telemetry-bridge");
            thread.setDaemon(true);
            return thread;
        });
        this.reconnectDelay = provider.settings().minimumReconnectMillis();
        // Loads saved sequences and any in-flight frame for the current agent id on the
        // constructing thread, before start is called.
        restoreResume(provider.settings().agentId());
    }

    /**
     * New local events trigger pump through wake, and the maintenance tick starts at once,
     * repeating every 250 ms.
     */
    public void start() {
        provider.setEventListener(this::wake);
        executor.scheduleAtFixedRate(this::maintenanceSafely, 0L, 250L, TimeUnit.MILLISECONDS);
    }

    /**
     * With retry set, disconnect schedules a backoff; clearing nextConnectAt afterwards and
     * calling maintenance connects immediately instead.
     */
    public void forceReconnect() {
        executor.execute(() -> {
            disconnect("reconnect_requested", true);
            nextConnectAt = 0L;
            maintenance();
        });
    }

    /**
     * A null callback becomes a no-op; the callback later receives a status code such as
     * credential_rotated or rotation_unauthorized.
     */
    public void rotateCredential(Consumer<String> result) {
        Consumer<String> callback = result == null ? ignored -> { } : result;
        executor.execute(() -> rotateCredentialInternal(callback));
    }

    /**
     * Runs on the provider's thread, so it only posts pump to the executor; a rejection after
     * shutdown is ignored.
     */
    private void wake() {
        if (closed) {
            return;
        }
        try {
            executor.execute(this::pump);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * An exception escaping a scheduleAtFixedRate task would cancel all later runs, so failures
     * are recorded and turned into a reconnect instead.
     */
    private void maintenanceSafely() {
        try {
            maintenance();
        } catch (Exception error) {
            lastError = category(error);
            disconnect(lastError, true);
        }
    }

    /**
     * Order matters: identity and privacy checks run before any event is drained or sent, so
     * nothing queued under old settings reaches the socket.
     */
    private void maintenance() {
        if (closed) {
            return;
        }
        TelemetrySettings settings = provider.settings();
        if (!settings.agentId().equals(resumeAgentId)) {
            resetResumeIdentity(settings.agentId());
        }
        if (!privacyStateInitialized) {
            privacyStateInitialized = true;
            lastAnonymization = settings.anonymization();
            lastChatTelemetry = settings.chatTelemetry();
        } else if (lastAnonymization != settings.anonymization() || lastChatTelemetry != settings.chatTelemetry()) {
            boolean privacyIncreased = (!lastAnonymization && settings.anonymization())
                    || (lastChatTelemetry && !settings.chatTelemetry());
            if (privacyIncreased) {
                pending.clear();
                // Discards every already-collected local event so nothing gathered under the old
                // settings is sent.
                provider.drainEvents(LocalTelemetryProvider.EVENT_LIMIT);
                // Forgets the in-flight frame and rolls outbound durable numbering back to the
                // last acknowledged sequence before reconnecting.
                discardUnacknowledged();
                disconnect("privacy_settings_changed", true);
            }
            lastAnonymization = settings.anonymization();
            lastChatTelemetry = settings.chatTelemetry();
            // Any privacy change while enabled asks for a new snapshot so the backend sees state
            // under the new settings.
            if (settings.enabled()) {
                provider.requestSnapshot();
            }
        }
        // Disabling drops queued work, rolls outbound durable numbering back to the acknowledged
        // point and saves it, then closes without retry.
        if (!settings.enabled()) {
            pending.clear();
            awaitingAck = null;
            sequencer.restoreDurable(acknowledgedSequence, sequencer.inboundDurable());
            persistResume();
            disconnect("", false);
            update("DISABLED", "");
            return;
        }
        if (settings.agentId().isBlank()) {
            // A blank error with no retry leaves state to the update call that follows, rather
            // than reporting DISCONNECTED.
            disconnect("", false);
            update("WAITING_FOR_AGENT_ID", "");
            return;
        }
        if (account.deviceToken().isBlank()) {
            disconnect("", false);
            update("WAITING_FOR_LINK", "");
            return;
        }
        // Events are drained even while offline so the queue, not the provider, holds them.
        drainLocalEvents();
        if (socket == null && connecting == null) {
            if (System.currentTimeMillis() >= nextConnectAt) {
                connect();
            }
            return;
        }
        if (socket == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The timeout is only checked after WELCOME and while no write is outstanding, so a slow
        // send is not counted as a missing ack.
        if (welcomed && awaitingAck != null && !sending && now - awaitingAck.sentAt() >= ACK_TIMEOUT_MILLIS) {
            if (awaitingAck.retries() >= MAX_ACK_RETRIES) {
                disconnect("ack_timeout", true);
                return;
            }
            // sentAt moves to now and the retry count goes up, so the next timeout is measured
            // from this resend.
            awaitingAck = new Waiting(awaitingAck.frame(), now, awaitingAck.retries() + 1);
            persistResume();
            // retry is true so write neither registers a new Waiting nor throws ack_in_flight.
            write(new Outbound(awaitingAck.frame(), null, true, false), true);
            return;
        }
        // A heartbeat is queued only when the link is idle; with the default 15 s it fires 15000
        // ms after the last one.
        if (welcomed && awaitingAck == null && !sending && now - lastHeartbeatAt >= heartbeatSeconds * 1_000L && urgent.isEmpty() && pending.size() == 0) {
            // Heartbeats use the transport sequence, not the durable one, and carry uptime, the
            // provider's revision and last observation time.
            ProviderWireCodec.Frame frame = codec().provider(sequencer.nextOutboundTransport(), "HEARTBEAT", settings.agentId(),
                    ProviderWireCodec.heartbeat(now - startedAt, provider.status().revision(), provider.status().lastObservedAt()), null, false);
            urgent.addLast(new Outbound(frame, null, false, false));
            lastHeartbeatAt = now;
        }
        pump();
    }

    /**
     * Builds the socket URI from the backend endpoint and agent id; a refused endpoint becomes a
     * backoff with endpoint_not_approved.
     */
    private void connect() {
        TelemetrySettings settings = provider.settings();
        URI endpoint;
        try {
            endpoint = ProviderEndpoint.socket(backend.settings().endpoint(), settings.agentId());
        } catch (Exception error) {
            scheduleReconnect("endpoint_not_approved");
            return;
        }
        String token = account.deviceToken();
        if (token.isBlank()) {
            update("WAITING_FOR_LINK", "");
            return;
        }
        // The new generation is captured so completions and listener events from this attempt can
        // be told apart from later ones.
        long attempt = ++generation;
        update("CONNECTING", "");
        try {
            connecting = transport.connect(endpoint, token, clientVersion, new BridgeListener(attempt));
            // The completion hops back onto the executor; when the generation has moved on or the
            // client is closed it returns without touching state.
            connecting.whenComplete((opened, error) -> executor.execute(() -> {
                if (attempt != generation || closed) {
                    return;
                }
                connecting = null;
                if (error != null) {
                    scheduleReconnect(category(error));
                } else {
                    opened(attempt, opened);
                }
            }));
        } catch (Exception error) {
            connecting = null;
            scheduleReconnect(category(error));
        }
    }

    /**
     * Eligibility is checked again because settings or the device token may have changed while the
     * open was in progress.
     */
    private void opened(long attempt, TelemetryBridgeTransport.Connection opened) {
        if (attempt != generation || closed || !eligible()) {
            opened.close();
            return;
        }
        socket = opened;
        opened.activate();
        connecting = null;
        // Transport numbering restarts per connection, while durable numbering and the
        // acknowledged point carry over.
        sequencer.resetTransport();
        urgent.clear();
        sending = false;
        welcomed = false;
        heartbeatSeconds = 15;
        lastHeartbeatAt = System.currentTimeMillis();
        reconnectDelay = provider.settings().minimumReconnectMillis();
        // The in-flight frame is kept with sentAt 0, so it is resent only after WELCOME, either
        // from the WELCOME handler or from sent.
        if (awaitingAck != null) {
            awaitingAck = new Waiting(awaitingAck.frame(), 0L, awaitingAck.retries());
        }
        update("HANDSHAKING", "");
        // HELLO reports the acknowledged outbound sequence and the last committed inbound one so
        // both sides can resume.
        ProviderWireCodec.Frame hello = codec().provider(sequencer.nextOutboundTransport(), "HELLO", provider.settings().agentId(),
                ProviderWireCodec.hello(clientVersion, acknowledgedSequence, sequencer.inboundDurable(), provider.status().revision()), null, false);
        urgent.addLast(new Outbound(hello, null, false, false));
        pump();
    }

    /**
     * Decode failures become a NACK that closes the connection once sent.
     */
    private void received(long attempt, String raw) {
        if (attempt != generation || socket == null || closed) {
            return;
        }
        ProviderWireCodec.Incoming incoming;
        try {
            incoming = codec().server(raw, provider.settings().agentId(), System.currentTimeMillis());
        } catch (Exception error) {
            enqueueProtocolFailure(category(error));
            return;
        }
        // Transport frames are accepted here at once; durable frames are only inspected and
        // committed later, after handling succeeds.
        TelemetrySequencer.Inbound accepted = incoming.transport()
                ? sequencer.acceptTransport(incoming.sequence(), incoming.eventId())
                : sequencer.inspectDurable(incoming.sequence(), incoming.eventId());
        // A gap sends a NACK naming the expected sequence; for example inbound durable 7 and
        // incoming 9 gives expected 8, and the connection closes after sending.
        if (accepted == TelemetrySequencer.Inbound.GAP) {
            sequenceGaps += 1L;
            long expected = incoming.transport() ? sequencer.inboundTransport() + 1L : sequencer.inboundDurable() + 1L;
            ProviderWireCodec.Frame nack = codec().provider(sequencer.nextOutboundTransport(), "NACK", provider.settings().agentId(),
                    ProviderWireCodec.nack("sequence_gap", expected, incoming.sequence()), incoming.eventId(), true);
            enqueueUrgent(new Outbound(nack, null, false, true));
            return;
        }
        // A repeated durable frame is acknowledged again so the server stops resending it; a
        // repeated transport frame is dropped.
        if (accepted == TelemetrySequencer.Inbound.DUPLICATE) {
            if (!incoming.transport()) {
                enqueueServerAck(incoming.eventId(), false);
            }
            return;
        }
        // Set by controls that want the acknowledgement sent first and the connection dropped
        // after it.
        boolean reconnectAfterAck = false;
        try {
            switch (incoming.eventType()) {
                case "WELCOME" -> {
                    // Sets the server's heartbeat interval and resends any frame left from an
                    // earlier connection.
                    ProviderWireCodec.Welcome welcome = ProviderWireCodec.welcome(incoming.payload());
                    heartbeatSeconds = welcome.heartbeatSeconds();
                    welcomed = true;
                    update("CONNECTED", "");
                    resendAwaiting();
                }
                case "CONTROL_REQUEST" -> {
                    requireWelcomed();
                    TelemetryControlPolicy.Request request = ServerControlParser.parse(
                            incoming.payload(),
                            incoming.eventId(),
                            incoming.emittedAt(),
                            System.currentTimeMillis());
                    // Rotation runs here and break skips applyControl for it.
                    if (request.control() == TelemetryControl.TELEMETRY_ROTATE_CREDENTIAL) {
                        rotateCredentialInternal(ignored -> { });
                        break;
                    }
                    if (request.control() == TelemetryControl.TELEMETRY_RECONNECT) {
                        reconnectAfterAck = true;
                        break;
                    }
                    // Queued and in-flight events are discarded before the setting changes, so
                    // nothing collected under the old setting is sent.
                    if (request.control() == TelemetryControl.TELEMETRY_SET_ANONYMIZATION) {
                        pending.clear();
                        provider.drainEvents(LocalTelemetryProvider.EVENT_LIMIT);
                        discardUnacknowledged();
                        reconnectAfterAck = true;
                    }
                    provider.applyControl(request);
                    // Recording the new flags here stops the next maintenance tick from treating
                    // this change as new and discarding again.
                    if (request.control() == TelemetryControl.TELEMETRY_SET_ANONYMIZATION) {
                        lastAnonymization = provider.settings().anonymization();
                        lastChatTelemetry = provider.settings().chatTelemetry();
                    }
                }
                case "SNAPSHOT_REQUEST" -> {
                    requireWelcomed();
                    // The parsed request is not kept; a throw from it is caught below and answered
                    // with a NACK.
                    ProviderWireCodec.snapshotRequest(incoming.payload());
                    provider.requestSnapshot();
                }
                case "HEARTBEAT" -> requireWelcomed();
                // A bad ACK throws and, in the catch below, drops the connection instead of
                // sending a NACK.
                case "ACK" -> handleBackendAck(incoming.payload());
                case "NACK" -> {
                    // The return skips committing and acknowledging this frame.
                    disconnect("server_nack", true);
                    return;
                }
                // Unknown event types are answered with a schema_invalid NACK.
                default -> throw new IllegalArgumentException("schema_invalid");
            }
        } catch (Exception error) {
            if ("ACK".equals(incoming.eventType())) {
                disconnect(category(error), true);
                return;
            }
            // The failure code goes back in a NACK that closes the connection after sending; the
            // durable sequence is not committed.
            ProviderWireCodec.Frame nack = codec().provider(sequencer.nextOutboundTransport(), "NACK", provider.settings().agentId(),
                    ProviderWireCodec.nack(category(error)), incoming.eventId(), true);
            enqueueUrgent(new Outbound(nack, null, false, true));
            return;
        }
        // The inbound sequence is committed and saved before the ACK is queued, so an ACK never
        // covers a sequence missing from disk.
        if (!incoming.transport()) {
            long previousInbound = sequencer.inboundDurable();
            sequencer.commitDurable(incoming.sequence(), incoming.eventId());
            try {
                persistResume();
            } catch (Exception error) {
                // Keeps the outbound durable sequence but restores the previous inbound one, then
                // drops the connection without acknowledging.
                sequencer.restoreDurable(sequencer.outboundDurable(), previousInbound);
                disconnect(category(error), true);
                return;
            }
            enqueueServerAck(incoming.eventId(), reconnectAfterAck);
        }
        drainLocalEvents();
        pump();
    }

    /**
     * Rules: an ACK beyond the highest durable sequence sent is invalid; with nothing in flight,
     * stale ACKs at or below the acknowledged point are ignored; with frame 12 in flight, ACK 11
     * is ignored, ACK 12 with the same event id clears it, and any other match throws.
     */
    private void handleBackendAck(JsonObject payload) {
        ProviderWireCodec.Acknowledgement ack = ProviderWireCodec.acknowledgement(payload);
        Waiting waiting = awaitingAck;
        if (ack.contiguousSequence() > sequencer.outboundDurable()) {
            throw new IllegalArgumentException("ack_sequence_invalid");
        }
        if (waiting == null) {
            if (ack.contiguousSequence() <= acknowledgedSequence) {
                return;
            }
            throw new IllegalArgumentException("ack_sequence_invalid");
        }
        if (ack.contiguousSequence() < waiting.frame().sequence()) {
            return;
        }
        if (ack.contiguousSequence() != waiting.frame().sequence() || !ack.eventId().equals(waiting.frame().eventId())) {
            throw new IllegalArgumentException("ack_event_mismatch");
        }
        awaitingAck = null;
        // The new acknowledged point is saved before status is reported and the next pending event
        // is sent.
        acknowledgedSequence = ack.contiguousSequence();
        persistResume();
        provider.updateTransportStatus(state, acknowledgedSequence, reconnects, sequenceGaps, lastError);
        pump();
    }

    /**
     * The ACK carries the last committed inbound durable sequence plus the acknowledged event id;
     * closeAfter drops the connection once it is sent.
     */
    private void enqueueServerAck(String eventId, boolean closeAfter) {
        ProviderWireCodec.Frame frame = codec().provider(sequencer.nextOutboundTransport(), "ACK", provider.settings().agentId(),
                ProviderWireCodec.ack(sequencer.inboundDurable(), eventId), eventId, true);
        enqueueUrgent(new Outbound(frame, null, false, closeAfter));
    }

    /**
     * Without a socket or an agent id no NACK frame can be built, so the connection is dropped
     * directly.
     */
    private void enqueueProtocolFailure(String code) {
        if (socket == null || provider.settings().agentId().isBlank()) {
            disconnect(code, true);
            return;
        }
        ProviderWireCodec.Frame frame = codec().provider(sequencer.nextOutboundTransport(), "NACK", provider.settings().agentId(),
                ProviderWireCodec.nack(code), null, true);
        enqueueUrgent(new Outbound(frame, null, false, true));
    }

    private void enqueueUrgent(Outbound value) {
        if (urgent.size() >= MAX_URGENT) {
            disconnect("control_queue_overflow", true);
            return;
        }
        urgent.addLast(value);
        pump();
    }

    /**
     * Wraps each event with its type, revision, source sequence and observation time; discrete
     * events other than CHAT_RECEIVED are critical, and non-discrete events use their type as
     * coalesce key.
     */
    private void drainLocalEvents() {
        for (LocalTelemetryProvider.Event event : provider.drainEvents(LOCAL_DRAIN)) {
            JsonObject stored = new JsonObject();
            stored.addProperty("eventType", event.eventType());
            stored.addProperty("revision", event.revision());
            stored.addProperty("sourceSequence", event.sequence());
            stored.addProperty("observedAt", event.observedAt());
            stored.add("payload", event.payload());
            boolean critical = event.discrete() && !"CHAT_RECEIVED".equals(event.eventType());
            String coalesce = event.discrete() ? "" : event.eventType();
            pending.offer(new BoundedTelemetryQueue.Entry(GSON.toJson(stored), coalesce, critical));
        }
    }

    /**
     * Urgent frames go first; a pending event is sent only after WELCOME and while nothing awaits
     * an ack, which keeps at most one durable frame in flight.
     */
    private void pump() {
        if (closed) {
            return;
        }
        drainLocalEvents();
        if (socket == null || sending) {
            return;
        }
        Outbound next = urgent.pollFirst();
        if (next != null) {
            // A frame needing an ack while another is in flight goes back to the front so order is
            // kept.
            if (next.requiresAck() && awaitingAck != null) {
                urgent.addFirst(next);
                return;
            }
            write(next, false);
            return;
        }
        if (!welcomed || awaitingAck != null) {
            return;
        }
        BoundedTelemetryQueue.Entry entry = pending.poll();
        if (entry == null) {
            return;
        }
        try {
            JsonObject stored = GSON.fromJson(entry.json(), JsonObject.class);
            String eventType = stored.get("eventType").getAsString();
            // The payload is deep-copied so adding baseSequence changes only the outgoing frame,
            // not the parsed entry.
            JsonObject payload = stored.getAsJsonObject("payload").deepCopy();
            if ("STATE_SNAPSHOT".equals(eventType)) {
                // Snapshots carry the acknowledged sequence they build on.
                payload.addProperty("baseSequence", acknowledgedSequence);
            }
            ProviderWireCodec.Frame frame = codec().provider(sequencer.nextOutboundDurable(), eventType, provider.settings().agentId(),
                    payload, null, entry.critical());
            write(new Outbound(frame, entry, true, false), false);
        } catch (Exception error) {
            lastError = category(error);
            update(state, lastError);
            pump();
        }
    }

    /**
     * retry is true for resends of the frame already in awaitingAck; a first send of an
     * ack-requiring frame registers and saves it before sending.
     */
    private void write(Outbound outbound, boolean retry) {
        if (socket == null || sending) {
            return;
        }
        if (outbound.requiresAck() && !retry) {
            if (awaitingAck != null) {
                throw new IllegalStateException("ack_in_flight");
            }
            awaitingAck = new Waiting(outbound.frame(), System.currentTimeMillis(), 0);
            persistResume();
        }
        sending = true;
        // The socket is captured so the completion can tell whether the connection it wrote to is
        // still current.
        TelemetryBridgeTransport.Connection target = socket;
        try {
            target.sendText(outbound.frame().json()).whenComplete((ignored, error) -> {
                try {
                    executor.execute(() -> sent(outbound, target, error));
                } catch (RejectedExecutionException rejected) {
                }
            });
        } catch (Exception error) {
            sending = false;
            disconnect(category(error), true);
        }
    }

    /**
     * Completions for a replaced socket are ignored, since disconnect already reset sending for
     * the new state.
     */
    private void sent(Outbound outbound, TelemetryBridgeTransport.Connection target, Throwable error) {
        if (target != socket || closed) {
            return;
        }
        sending = false;
        if (error != null) {
            disconnect(category(error), true);
            return;
        }
        if (outbound.closeAfterSend()) {
            disconnect("reconnect_requested", true);
            return;
        }
        // After an open, a frame marked with sentAt 0 is resent before other traffic once WELCOME
        // has arrived.
        if (welcomed && awaitingAck != null && awaitingAck.sentAt() == 0L) {
            resendAwaiting();
            return;
        }
        pump();
    }

    /**
     * Status 1000 (normal closure) is reported as connection_closed; any other code as
     * connection_lost.
     */
    private void closed(long attempt, int statusCode) {
        if (attempt == generation && !closed) {
            disconnect(statusCode == WebSocket.NORMAL_CLOSURE ? "connection_closed" : "connection_lost", true);
        }
    }

    private void failed(long attempt, Throwable error) {
        if (attempt == generation && !closed) {
            disconnect(category(error), true);
        }
    }

    /**
     * Raising the generation first makes every callback of the old connection inert; awaitingAck
     * is kept so it can be resent after reconnecting.
     */
    private void disconnect(String error, boolean retry) {
        generation++;
        if (connecting != null) {
            connecting.cancel(true);
        }
        connecting = null;
        sending = false;
        urgent.clear();
        welcomed = false;
        TelemetryBridgeTransport.Connection old = socket;
        socket = null;
        if (old != null) {
            old.close();
        }
        // Without retry, or when no longer eligible, a blank error leaves the state untouched and
        // a non-blank one reports DISCONNECTED.
        if (retry && eligible()) {
            scheduleReconnect(error);
        } else if (!error.isBlank()) {
            update("DISCONNECTED", error);
        }
    }

    /**
     * Doubles the delay within the configured bounds and adds up to a fifth as jitter; for example
     * minimum 1000, maximum 30000 and delay 1000 gives 2000 plus 0 to 400 ms, and at the maximum
     * the total stays capped at 30000.
     */
    private void scheduleReconnect(String error) {
        if (!eligible()) {
            update(provider.settings().enabled() ? "WAITING" : "DISABLED", error);
            return;
        }
        reconnects++;
        lastError = TelemetrySanitizer.text(error, 160);
        long minimum = provider.settings().minimumReconnectMillis();
        long maximum = provider.settings().maximumReconnectMillis();
        reconnectDelay = Math.clamp(reconnectDelay <= 0L ? minimum : reconnectDelay * 2L, minimum, maximum);
        long jitterBound = Math.max(1L, reconnectDelay / 5L);
        long jitter = ThreadLocalRandom.current().nextLong(jitterBound + 1L);
        nextConnectAt = System.currentTimeMillis() + Math.min(maximum, reconnectDelay + jitter);
        update("RECONNECTING", lastError);
    }

    /**
     * Connecting is allowed only while open, enabled, with an agent id and with a linked device
     * token.
     */
    private boolean eligible() {
        TelemetrySettings settings = provider.settings();
        return !closed && settings.enabled() && !settings.agentId().isBlank() && !account.deviceToken().isBlank();
    }

    /**
     * State is limited to 32 characters and the error to 160 before the provider is told.
     */
    private void update(String newState, String error) {
        state = TelemetrySanitizer.text(newState, 32);
        lastError = TelemetrySanitizer.text(error, 160);
        provider.updateTransportStatus(state, acknowledgedSequence, reconnects, sequenceGaps, lastError);
    }

    private void requireWelcomed() {
        if (!welcomed) {
            throw new IllegalStateException("handshake_incomplete");
        }
    }

    /**
     * Resets retries to 0 and sentAt to now so the ack timeout starts again from this send.
     */
    private void resendAwaiting() {
        if (awaitingAck == null || sending || socket == null || !welcomed) {
            return;
        }
        awaitingAck = new Waiting(awaitingAck.frame(), System.currentTimeMillis(), 0);
        persistResume();
        write(new Outbound(awaitingAck.frame(), null, true, false), true);
    }

    /**
     * A saved in-flight frame is rebuilt with sentAt 0, so it is resent after the first WELCOME.
     */
    private void restoreResume(String agentId) {
        TelemetryResumeStore.State saved = resumeStore.load(agentId);
        resumeAgentId = saved.agentId();
        acknowledgedSequence = saved.acknowledgedOutboundDurable();
        sequencer.restoreDurable(saved.outboundDurable(), saved.inboundDurable());
        TelemetryResumeStore.Pending savedPending = saved.pending();
        if (savedPending != null) {
            ProviderWireCodec.Frame frame = codec().resume(savedPending.sequence(), savedPending.eventId(),
                    savedPending.eventType(), saved.agentId(), savedPending.json(), savedPending.critical());
            awaitingAck = new Waiting(frame, 0L, 0);
        }
    }

    /**
     * A new agent id starts numbering from zero in both directions and saves that at once, with
     * the id stripped.
     */
    private void resetResumeIdentity(String agentId) {
        pending.clear();
        urgent.clear();
        awaitingAck = null;
        acknowledgedSequence = 0L;
        sequencer.restoreDurable(0L, 0L);
        resumeAgentId = agentId == null ? "" : agentId.strip();
        persistResume();
    }

    /**
     * Rolls outbound durable numbering back to the acknowledged point, so the discarded frame's
     * sequence is used again.
     */
    private void discardUnacknowledged() {
        awaitingAck = null;
        sequencer.restoreDurable(acknowledgedSequence, sequencer.inboundDurable());
        persistResume();
    }

    private void persistResume() {
        TelemetryResumeStore.Pending savedPending = awaitingAck == null ? null : new TelemetryResumeStore.Pending(
                awaitingAck.frame().sequence(), awaitingAck.frame().eventId(),
                awaitingAck.frame().eventType(), awaitingAck.frame().json(),
                awaitingAck.frame().critical());
        // Stores the current format: agent id, highest durable sequence sent, last acknowledged,
        // last inbound committed, and the in-flight frame if any.
        resumeStore.save(new TelemetryResumeStore.State(TelemetryResumeStore.CURRENT_VERSION, resumeAgentId, sequencer.outboundDurable(),
                acknowledgedSequence, sequencer.inboundDurable(), savedPending));
    }

    /**
     * A new codec instance is built for each frame.
     */
    private ProviderWireCodec codec() {
        return new ProviderWireCodec();
    }

    /**
     * POSTs a confirm body with the current token as bearer and a 10 s timeout; the result is
     * handled back on the executor.
     */
    private void rotateCredentialInternal(Consumer<String> result) {
        String current = account.deviceToken();
        if (current.isBlank()) {
            result.accept("rotation_requires_link");
            return;
        }
        URI endpoint;
        try {
            endpoint = ProviderEndpoint.rotation(backend.settings().endpoint());
        } catch (Exception error) {
            result.accept("endpoint_not_approved");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("confirm", true);
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + current)
                .header("Content-Type", "application/json")
                .header("X-ElbeLia-Version", clientVersion.isBlank() ? "unknown" : clientVersion)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((response, error) -> {
                    try {
                        executor.execute(() -> finishRotation(response, error, result));
                    } catch (RejectedExecutionException ignored) {
                    }
                });
    }

    /**
     * Success needs status 200, a Cache-Control value containing no-store in any case, a body of 1
     * to 16384 bytes, and a JSON object with deviceToken, deviceId and rotatedAt.
     */
    private void finishRotation(HttpResponse<byte[]> response, Throwable error, Consumer<String> result) {
        if (error != null) {
            result.accept(category(error));
            return;
        }
        try {
            if (response.statusCode() != 200) {
                throw new IllegalStateException(response.statusCode() == 401 ? "rotation_unauthorized" : "rotation_rejected");
            }
            String cacheControl = response.headers().firstValue("Cache-Control").orElse("").toLowerCase(Locale.ROOT);
            if (!cacheControl.contains("no-store")) {
                throw new IllegalStateException("rotation_cache_policy_invalid");
            }
            byte[] bytes = response.body();
            if (bytes == null || bytes.length == 0 || bytes.length > MAX_ROTATION_BODY_BYTES) {
                throw new IllegalArgumentException("rotation_response_invalid");
            }
            JsonObject value = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
            if (value == null || !value.has("deviceToken") || !value.has("deviceId") || !value.has("rotatedAt")) {
                throw new IllegalArgumentException("rotation_response_invalid");
            }
            // Only deviceToken is used; the bridge then reconnects at once so the socket uses the
            // new token.
            account.replaceDeviceToken(value.get("deviceToken").getAsString());
            result.accept("credential_rotated");
            disconnect("credential_rotated", true);
            nextConnectAt = 0L;
        } catch (Exception failure) {
            result.accept(category(failure));
        }
    }

    /**
     * Walks to the root cause, stopping on a self-referencing cause, and maps it to a short code.
     */
    private static String category(Throwable failure) {
        Throwable error = failure;
        while (error.getCause() != null && error.getCause() != error) {
            error = error.getCause();
        }
        if (error instanceof WebSocketHandshakeException handshake) {
            int status = handshake.getResponse().statusCode();
            if (status == 401 || status == 403) {
                return "authentication_failed";
            }
            if (status == 429) {
                return "rate_limited";
            }
            return "handshake_failed";
        }
        if (error instanceof ConnectException) {
            return "connection_failed";
        }
        if (error instanceof HttpTimeoutException || error instanceof TimeoutException) {
            return "timeout";
        }
        String message = error.getMessage();
        // Messages already in code form pass through, so a thrown ack_event_mismatch is reported
        // as that; for example a message of Boom falls back to transport_error.
        if (message != null && message.matches("[a-z0-9_]{3,64}")) {
            return message;
        }
        return error instanceof IllegalArgumentException ? "schema_invalid" : "transport_error";
    }

    /**
     * closed is set first so wake and late callbacks stop, then disconnect is queued and shutdown
     * waits up to 2 s before shutdownNow.
     */
    @Override
    public void close() {
        closed = true;
        provider.setEventListener(null);
        try {
            executor.execute(() -> disconnect("", false));
        } catch (RejectedExecutionException ignored) {
        }
        executor.shutdown();
        try {
            executor.awaitTermination(2L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }
    }

    /**
     * Bound to one connect attempt; every event is posted to the executor with that attempt
     * number.
     */
    private final class BridgeListener implements TelemetryBridgeTransport.Listener {
        private final long attempt;

        private BridgeListener(long attempt) {
            this.attempt = attempt;
        }

        /**
         * The returned stage completes only after received has run on the executor, or fails when
         * the executor rejects the task.
         */
        @Override
        public CompletionStage<Void> onText(String value) {
            CompletableFuture<Void> processed = new CompletableFuture<>();
            try {
                executor.execute(() -> {
                    try {
                        received(attempt, value);
                        processed.complete(null);
                    } catch (Throwable error) {
                        processed.completeExceptionally(error);
                    }
                });
            } catch (RejectedExecutionException error) {
                processed.completeExceptionally(error);
            }
            return processed;
        }

        @Override
        public CompletionStage<Void> onBinary() {
            CompletableFuture<Void> processed = new CompletableFuture<>();
            try {
                executor.execute(() -> {
                    try {
                        enqueueProtocolFailure("binary_frame_forbidden");
                        processed.complete(null);
                    } catch (Throwable error) {
                        processed.completeExceptionally(error);
                    }
                });
            } catch (RejectedExecutionException error) {
                processed.completeExceptionally(error);
            }
            return processed;
        }

        @Override
        public void onClose(int statusCode) {
            try {
                executor.execute(() -> closed(attempt, statusCode));
            } catch (RejectedExecutionException ignored) {
            }
        }

        @Override
        public void onError(Throwable error) {
            try {
                executor.execute(() -> failed(attempt, error));
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Frame awaiting acknowledgement, when it was last sent (0 meaning resend after WELCOME), and
     * how many resends it has had.
     */
    private record Waiting(ProviderWireCodec.Frame frame, long sentAt, int retries) {
    }

    /**
     * closeAfterSend makes sent drop the connection with retry once this frame is written.
     */
    private record Outbound(ProviderWireCodec.Frame frame, BoundedTelemetryQueue.Entry source,
            boolean requiresAck, boolean closeAfterSend) {
    }
}
