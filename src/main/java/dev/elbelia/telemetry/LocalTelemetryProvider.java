/*
 * Holds the client's local telemetry state and turns it into an ordered event stream. Each tick
 * collects a snapshot outside the lock; acceptVisibleSnapshot compares it with the last published
 * one and appends either a full STATE_SNAPSHOT or per-change events. Player changes go through a
 * rate-limited coalescer, while chat lines and purchase outcomes are appended directly. Events
 * carry an increasing sequence number and the revision current when they were added, and wait in a
 * bounded deque until drainEvents takes them. Setting changes and control requests clear or pause
 * this pipeline.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

public final class LocalTelemetryProvider {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Caps both the pending events and the size of one drain.
     */
    static final int EVENT_LIMIT = 2048;
    private static final int CHAT_LIMIT = 500;

    public record Event(long sequence, String eventType, long revision, long observedAt,
            JsonElement payload, boolean discrete) {
    }

    public record Status(String state, long revision, long sequence, long lastObservedAt,
            int pendingEvents, long droppedEvents, boolean paused, String transportState,
            long acknowledgedSequence, long reconnects, long sequenceGaps,
            String transportError) {
    }

    private final TelemetrySettingsManager settings;
    private final Supplier<TelemetrySnapshot.QueueState> queue;
    private final Supplier<TelemetrySnapshot.ActiveFlip> activeFlip;
    private final Supplier<TelemetrySnapshot.Diagnostics> diagnostics;
    private final MinecraftTelemetryCollector collector = new MinecraftTelemetryCollector();
    private final TelemetryCoalescer<TelemetrySnapshot.Player> playerCoalescer;
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private final ArrayDeque<String> chat = new ArrayDeque<>();
    /**
     * Fresh random bytes for each provider instance, passed to every collect call.
     */
    private final byte[] anonymizationSalt = new byte[32];
    /**
     * observed is the latest snapshot seen, updated even while paused; published is what the event
     * stream last reflected, and null forces a full snapshot next.
     */
    private TelemetrySnapshot observed;
    private TelemetrySnapshot published;
    /**
     * revision counts published state changes; sequence numbers every appended event.
     */
    private long revision;
    private long sequence;
    private long dropped;
    private boolean paused;
    /**
     * Written by updateTransportStatus without the lock; volatile so status() reads current
     * values.
     */
    private volatile String transportState = "DISABLED";
    private volatile long acknowledgedSequence;
    private volatile long transportReconnects;
    private volatile long transportSequenceGaps;
    private volatile String transportError = "";
    private volatile Runnable eventListener = () -> { };

    public LocalTelemetryProvider(TelemetrySettingsManager settings,
            Supplier<TelemetrySnapshot.QueueState> queue,
            Supplier<TelemetrySnapshot.ActiveFlip> activeFlip,
            Supplier<TelemetrySnapshot.Diagnostics> diagnostics) {
        this.settings = Objects.requireNonNull(settings);
        this.queue = Objects.requireNonNull(queue);
        this.activeFlip = Objects.requireNonNull(activeFlip);
        this.diagnostics = Objects.requireNonNull(diagnostics);
        new SecureRandom().nextBytes(anonymizationSalt);
        // The coalescer starts at the configured rate, and each tick updates it.
        playerCoalescer = new TelemetryCoalescer<>(settings.settings().maximumUpdatesPerSecond());
    }

    public TelemetrySettings settings() { return settings.settings(); }

    public void setEventListener(Runnable listener) {
        eventListener = listener == null ? () -> { } : listener;
    }

    /**
     * Returns whether the stored agent id is non-blank after the update.
     */
    public synchronized boolean setAgentId(String agentId) {
        TelemetrySettings updated = settings.setAgentId(agentId);
        // Discard pending events and any held player update; the next observation is published as
        // a fresh snapshot.
        events.clear();
        playerCoalescer.flush();
        published = null;
        return !updated.agentId().isBlank();
    }

    public void updateTransportStatus(String state, long acknowledged, long reconnects,
            long gaps, String error) {
        // Text is sanitized and truncated to 32 and 160 characters; counters are clamped at zero.
        transportState = TelemetrySanitizer.text(state, 32);
        acknowledgedSequence = Math.max(0L, acknowledged);
        transportReconnects = Math.max(0L, reconnects);
        transportSequenceGaps = Math.max(0L, gaps);
        transportError = TelemetrySanitizer.text(error, 160);
    }

    /**
     * Either call clears pause. Disabling drops all buffered data, but revision, sequence and
     * dropped keep counting across re-enabling.
     */
    public synchronized void setEnabled(boolean enabled) {
        settings.setEnabled(enabled);
        paused = false;
        if (!enabled) {
            events.clear();
            chat.clear();
            observed = null;
            published = null;
            playerCoalescer.flush();
            transportState = "DISABLED";
            transportError = "";
        }
    }

    public synchronized void setChatTelemetry(boolean enabled) {
        settings.setChatTelemetry(enabled);
        if (!enabled) {
            chat.clear();
            // Queued chat events are removed too, so lines gathered before opting out are not
            // delivered.
            events.removeIf(event -> "CHAT_RECEIVED".equals(event.eventType()));
        }
    }

    public synchronized void setAnonymization(boolean enabled) {
        settings.setAnonymization(enabled);
        // Data gathered under the previous setting is discarded either way; with published null,
        // the next accepted snapshot is sent in full.
        events.clear(); chat.clear(); observed = null; published = null;
        playerCoalescer.flush();
    }

    public void tick(Minecraft client) {
        TelemetrySettings config = settings.settings();
        if (!config.enabled()) return;
        playerCoalescer.setRate(config.maximumUpdatesPerSecond());
        // Any supplier that throws or returns null is replaced by a default; the active flip
        // defaults to null.
        TelemetrySnapshot next = collector.collect(client, config, anonymizationSalt,
                supplied(queue, new TelemetrySnapshot.QueueState(0, false, 0, 0, 0, 0)),
                supplied(activeFlip, null),
                supplied(diagnostics, new TelemetrySnapshot.Diagnostics(
                        "UNAVAILABLE", null, 0, 0, 0, 0, null, "IDLE")));
        acceptVisibleSnapshot(next);
    }

    synchronized void acceptVisibleSnapshot(TelemetrySnapshot next) {
        if (!settings.settings().enabled() || next == null) return;
        observed = next;
        // While paused, only observed advances; resume or a snapshot request later publishes the
        // latest one.
        if (paused) return;
        if (published == null) {
            snapshot(next);
            return;
        }
        // Comparing with the published player keeps player-only changes out of this diff; those go
        // through the coalescer below.
        TelemetrySnapshot immediate = withPlayer(next, published.player());
        if (!Objects.equals(published, immediate)) {
            TelemetrySnapshot before = published;
            // All discrete events from one change share this revision.
            revision++;
            // An account change sends a full snapshot instead of diffs; snapshot() increments
            // revision again, so it rises by 2 here.
            if (!Objects.equals(before.account(), immediate.account())) {
                snapshot(immediate);
            } else {
                for (TelemetryPayloads.Emission emission
                        : TelemetryPayloads.discrete(before, immediate, revision)) {
                    append(emission.eventType(), immediate.observedAt(),
                            emission.payload(), emission.discrete());
                }
            }
            published = immediate;
        }
        // Only a differing player state is offered; poll may still return an update held from an
        // earlier tick.
        if (!Objects.equals(published.player(), next.player())) {
            playerCoalescer.offer(next.player());
        }
        TelemetrySnapshot.Player player = playerCoalescer.poll();
        // A coalesced state equal to the published player appends nothing and leaves revision
        // unchanged.
        if (player != null && !Objects.equals(published.player(), player)) {
            TelemetrySnapshot value = withPlayer(published, player);
            revision++;
            append("PLAYER_STATE_CHANGED", value.observedAt(),
                    TelemetryPayloads.player(player, value.observedAt()), false);
            published = value;
        }
    }

    public synchronized void observeChat(String raw, String localPlayerName) {
        TelemetrySettings config = settings.settings();
        if (!config.enabled() || paused || !config.chatTelemetry()) return;
        String clean = TelemetrySanitizer.chat(raw);
        if (config.anonymization() && localPlayerName != null && !localPlayerName.isBlank()) {
            // Replaces every case-sensitive occurrence of the name, including inside longer words.
            clean = clean.replace(localPlayerName, "[SELF]");
        }
        // Checked after the replacement, so a line sanitized to blank is dropped.
        if (clean.isBlank()) return;
        chat.addLast(clean);
        while (chat.size() > CHAT_LIMIT) chat.removeFirst();
        JsonObject payload = new JsonObject();
        payload.addProperty("line", clean);
        payload.add("channel", JsonNull.INSTANCE);
        payload.addProperty("observedAt", System.currentTimeMillis());
        // Marked discrete, so eviction prefers removing other events first.
        append("CHAT_RECEIVED", System.currentTimeMillis(), payload, true);
    }

    public synchronized void observeOutcome(String result, String auctionId,
            String itemName, long paid, long expectedProfit, long resolvedAt) {
        if (!settings.settings().enabled() || paused) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("auctionId", TelemetrySanitizer.text(auctionId, 64));
        payload.addProperty("outcome", TelemetrySanitizer.text(result, 48));
        payload.add("message", JsonNull.INSTANCE);
        // The payload time is clamped to at least 1, while the event's observedAt keeps the raw
        // value.
        payload.addProperty("observedAt", Math.max(1L, resolvedAt));
        append("PURCHASE_OUTCOME_OBSERVED", resolvedAt, payload, true);
    }

    public synchronized void requestSnapshot() {
        // Publishes even while paused, as long as telemetry is enabled and a snapshot has been
        // seen.
        if (settings.settings().enabled() && observed != null) snapshot(observed);
    }

    public synchronized String applyControl(JsonObject payload, long now) {
        return applyControl(TelemetryControlPolicy.parse(payload, now));
    }

    public synchronized String applyControl(TelemetryControlPolicy.Request request) {
        return switch (request.control()) {
            case TELEMETRY_PAUSE -> { paused = true; yield "paused"; }
            case TELEMETRY_RESUME -> {
                paused = false;
                if (observed != null) snapshot(observed);
                yield "resumed";
            }
            case TELEMETRY_SNAPSHOT_REQUEST -> {
                if (observed != null) snapshot(observed);
                yield "snapshot_requested";
            }
            // Only stored here; the coalescer takes the new rate on the next tick.
            case TELEMETRY_SET_RATE -> { settings.setRate(request.updatesPerSecond()); yield "rate_updated"; }
            case TELEMETRY_SET_ANONYMIZATION -> {
                // A missing anonymization value counts as false.
                setAnonymization(Boolean.TRUE.equals(request.anonymization()));
                yield "anonymization_updated";
            }
            // These two only return status strings; this class changes no state for them.
            case TELEMETRY_ROTATE_CREDENTIAL -> "credential_rotation_requires_https";
            case TELEMETRY_RECONNECT -> "transport_reconnect_requested";
        };
    }

    public synchronized List<Event> drainEvents(int maximum) {
        // A negative maximum gives 0 and an empty list; anything above 2048 is capped.
        int count = Math.clamp(maximum, 0, EVENT_LIMIT);
        List<Event> result = new ArrayList<>(Math.min(count, events.size()));
        while (result.size() < count && !events.isEmpty()) result.add(events.removeFirst());
        return List.copyOf(result);
    }

    public synchronized List<String> chatHistory() { return List.copyOf(chat); }
    public synchronized TelemetrySnapshot snapshot() { return observed; }
    public synchronized Status status() {
        // Precedence: DISABLED, then PAUSED, then WAITING when nothing has been observed,
        // otherwise READY.
        return new Status(settings.settings().enabled() ? paused ? "PAUSED" :
                observed == null ? "WAITING" : "READY" : "DISABLED", revision, sequence,
                observed == null ? 0L : observed.observedAt(), events.size(), dropped, paused,
                transportState, acknowledgedSequence, transportReconnects,
                transportSequenceGaps, transportError);
    }

    private synchronized void snapshot(TelemetrySnapshot value) {
        // Keeps the snapshot revision at 1 or higher.
        revision = Math.max(1L, revision + 1L);
        JsonObject payload = TelemetryPayloads.snapshot(value, revision, 0L);
        append("STATE_SNAPSHOT", value.observedAt(), payload, true);
        published = value;
    }

    private synchronized void append(
            String eventType,
            long observedAt,
            JsonElement payload,
            boolean discrete) {
        // When full, the oldest non-discrete event is evicted, or the oldest event if all are
        // discrete. One eviction per append keeps the size at EVENT_LIMIT.
        if (events.size() >= EVENT_LIMIT) {
            Event replaceable = events.stream().filter(value -> !value.discrete()).findFirst()
                    .orElse(null);
            if (replaceable != null) {
                events.remove(replaceable);
            } else {
                events.removeFirst();
            }
            dropped++;
        }
        // Pre-increment makes the first sequence 1. The deep copy keeps later changes to the
        // caller's JSON out of the queued event.
        events.addLast(new Event(++sequence, eventType, revision, observedAt,
                payload.deepCopy(), discrete));
        try {
            // Runs while the provider's lock is held.
            eventListener.run();
        } catch (Exception ignored) {
            // Listener failures must not interrupt event collection.
        }
    }

    private static TelemetrySnapshot withPlayer(TelemetrySnapshot source,
            TelemetrySnapshot.Player player) {
        // Copies every field except player.
        return new TelemetrySnapshot(source.observedAt(), source.connection(), source.account(),
                player, source.inventory(), source.screen(), source.scoreboard(), source.queue(),
                source.activeFlip(), source.diagnostics());
    }

    private static <T> T supplied(Supplier<T> supplier, T fallback) {
        try { T result = supplier.get(); return result == null ? fallback : result; }
        catch (Exception ignored) { return fallback; }
    }
}
