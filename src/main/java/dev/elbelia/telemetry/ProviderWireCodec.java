/*
 * Builds outgoing provider envelopes as JSON frames and validates JSON arriving from the backend,
 * both for schema version 2. provider() checks a payload, serializes it through TelemetryEnvelope,
 * then enforces the frame size and credential checks. resume() re-checks stored JSON before it is
 * resent. server() turns an inbound envelope into an Incoming, whose payload welcome(),
 * acknowledgement() or snapshotRequest() can then check. The static builders produce HELLO,
 * HEARTBEAT, ACK and NACK payloads, and the checks reject input with an IllegalArgumentException
 * whose message is a short reason code.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Encodes provider envelopes and validates envelopes received from the backend (schema version 2).
 */
final class ProviderWireCodec {
    /**
     * Upper bound, in UTF-8 bytes, for any frame sent or accepted: 131,072. welcome() also
     * requires the server to announce exactly this value as maximumPayloadBytes.
     */
    static final int MAX_FRAME_BYTES = 128 * 1024;
    /**
     * serializeNulls writes null fields as explicit JSON null keys. This keeps the key set of
     * encoded envelopes stable, which the exact key-set comparison in resume() relies on.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Identifier rule for inbound event ids and acknowledged ids: 8 to 128 characters drawn from
     * letters, digits, underscore, dot, colon and hyphen.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:-]{8,128}");
    /**
     * Keys a backend envelope may carry; server() accepts any subset of them and enforces the
     * required fields separately. It differs from the provider set only by receivedAt.
     */
    private static final Set<String> ENVELOPE_KEYS = Set.of(
        "schemaVersion", "eventId", "sequence", "eventType", "agentId", "userId", "emittedAt",
        "receivedAt", "payload", "correlationId", "source", "simulation"
    );
    /**
     * Exact key set a stored provider envelope must have for resume() to accept it.
     */
    private static final Set<String> PROVIDER_ENVELOPE_KEYS = Set.of(
        "schemaVersion", "eventId", "sequence", "eventType", "agentId", "userId", "emittedAt",
        "payload", "correlationId", "source", "simulation"
    );
    /**
     * Server event types that count as transport traffic. server() accepts CONTROL_REQUEST, but it
     * is not in this set, so it yields transport=false.
     */
    private static final Set<String> SERVER_TRANSPORT_EVENTS = Set.of(
        "WELCOME", "ACK", "NACK", "SNAPSHOT_REQUEST", "HEARTBEAT"
    );
    private static final Set<String> SERVER_EVENTS = Set.of(
        "WELCOME", "ACK", "NACK", "SNAPSHOT_REQUEST", "CONTROL_REQUEST", "HEARTBEAT"
    );
    /**
     * Provider event types treated as transport: frames for them are never marked critical and
     * cannot be resumed.
     */
    private static final Set<String> PROVIDER_TRANSPORT_EVENTS = Set.of(
        "HELLO", "HEARTBEAT", "ACK", "NACK", "SNAPSHOT_REQUEST"
    );
    private static final Set<String> PROVIDER_EVENTS = Set.of(
        "HELLO", "HEARTBEAT", "ACK", "NACK", "STATE_SNAPSHOT", "STATE_DELTA", "PROVIDER_HEALTH",
        "CLIENT_CONNECTION_CHANGED", "PLAYER_STATE_CHANGED", "INVENTORY_SNAPSHOT", "INVENTORY_DELTA",
        "CONTAINER_OPENED", "CONTAINER_DELTA", "CONTAINER_CLOSED", "CURSOR_CHANGED",
        "SCOREBOARD_CHANGED", "CHAT_RECEIVED", "LOCAL_QUEUE_CHANGED", "LOCAL_DIAGNOSTICS_CHANGED",
        "ACTIVE_AUCTIONS_SNAPSHOT", "ACTIVE_FLIP_CHANGED", "PURCHASE_OUTCOME_OBSERVED"
    );
    /**
     * Stored already normalized (lowercase, letters and digits only) because containsForbiddenKey
     * compares each key after stripping case and separators.
     */
    private static final Set<String> FORBIDDEN_KEYS = Set.of(
        "command", "commandtext", "click", "clickslot", "targetslot", "packet", "packetdata",
        "sendchat", "chatcommand", "actioncallback", "minecrafttoken", "accesstoken",
        "refreshtoken", "cookie", "authorization", "rawnbt", "nbt"
    );

    record Frame(long sequence, String eventId, String eventType, String json, boolean critical, boolean transport) {}
    record Incoming(long sequence, String eventId, String eventType, long emittedAt, JsonObject payload, boolean transport) {}
    record Welcome(int protocolVersion, int heartbeatSeconds, int maximumPayloadBytes, int maximumQueueEvents, String serverSessionId) {}
    record Acknowledgement(long contiguousSequence, String eventId) {}

    /**
     * Validates the arguments before building anything: the event type must be a provider event,
     * the sequence at least 1, agentId non-blank, and the payload a JSON object with no forbidden
     * key at any inspected depth. The size and credential checks run on the serialized text, so
     * they cover the envelope fields as well as the payload.
     */
    Frame provider(
        long sequence,
        String eventType,
        String agentId,
        JsonElement payload,
        String correlationId,
        boolean critical
    ) {
        if (!PROVIDER_EVENTS.contains(eventType)
            || sequence < 1
            || agentId == null
            || agentId.isBlank()
            || payload == null
            || !payload.isJsonObject()
            || containsForbiddenKey(payload, 0)
        ) {
            throw new IllegalArgumentException("schema_invalid");
        }
        TelemetryEnvelope envelope = TelemetryEnvelope.provider(sequence, eventType, agentId, payload, correlationId);
        String json = GSON.toJson(envelope);
        // Measured in UTF-8 bytes, not characters: a string of 70,000 'é' characters counts as
        // 140,000 bytes and is rejected.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("payload_too_large");
        }
        if (TelemetrySanitizer.containsCredentialMaterial(json)) {
            throw new IllegalArgumentException("credential_material_blocked");
        }
        boolean transport = PROVIDER_TRANSPORT_EVENTS.contains(eventType);
        // A transport event never yields a critical frame: HEARTBEAT with critical=true gives
        // critical=false and transport=true. The event id comes from the envelope, not from the
        // caller.
        return new Frame(sequence, envelope.eventId(), eventType, json, !transport && critical, transport);
    }

    /**
     * Revalidates a previously encoded provider envelope before it is sent again; the stored JSON is
     * reused unchanged.
     */
    Frame resume(
        long sequence,
        String eventId,
        String eventType,
        String agentId,
        String raw,
        boolean critical
    ) {
        // Transport events are rejected up front, so only non-transport envelopes can be resent.
        // The size limit is checked on the raw text before it is parsed.
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES
            || PROVIDER_TRANSPORT_EVENTS.contains(eventType)
        ) {
            throw new IllegalArgumentException("provider_resume_invalid");
        }
        JsonObject value;
        try {
            value = GSON.fromJson(raw, JsonObject.class);
        } catch (Exception error) {
            throw new IllegalArgumentException("provider_resume_invalid");
        }
        // The stored JSON must match the caller's values: the exact provider key set, version 2,
        // the same sequence, event id, event type and agent id, source ELBELIA_FABRIC_PROVIDER and
        // simulation false. The payload must be an object that still passes the forbidden-key and
        // credential checks. Missing or mistyped fields fail inside the helpers with
        // schema_invalid rather than provider_resume_invalid.
        if (value == null
            || !value.keySet().equals(PROVIDER_ENVELOPE_KEYS)
            || requiredInt(value, "schemaVersion") != 2
            || requiredLong(value, "sequence") != sequence
            || !eventId.equals(requiredString(value, "eventId"))
            || !eventType.equals(requiredString(value, "eventType"))
            || !PROVIDER_EVENTS.contains(eventType)
            || !agentId.equals(requiredString(value, "agentId"))
            || !"ELBELIA_FABRIC_PROVIDER".equals(requiredString(value, "source"))
            || requiredBoolean(value, "simulation")
            || !value.has("payload")
            || !value.get("payload").isJsonObject()
            || containsForbiddenKey(value.get("payload"), 0)
            || TelemetrySanitizer.containsCredentialMaterial(raw)
        ) {
            throw new IllegalArgumentException("provider_resume_invalid");
        }
        // Unlike provider(), this keeps critical as given. transport is false, which holds because
        // transport event types were rejected above.
        return new Frame(sequence, eventId, eventType, raw, critical, false);
    }

    /**
     * Checks stage by stage: size of the raw text, JSON parse, envelope schema, freshness of
     * emittedAt against now, then the forbidden-key scan of the payload. Each stage has its own
     * reason code, so callers can tell an oversized or malformed message from a schema, timing or
     * control failure.
     */
    Incoming server(String raw, String expectedAgentId, long now) {
        // A null message is also reported as payload_too_large.
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("payload_too_large");
        }
        JsonObject value;
        try {
            value = GSON.fromJson(raw, JsonObject.class);
        } catch (Exception error) {
            throw new IllegalArgumentException("malformed_json");
        }
        // Unknown keys fail, but optional ones such as receivedAt or correlationId may be left
        // out. agentId must equal expectedAgentId and source must be ELBELIA_BACKEND.
        if (value == null
            || value.keySet().stream().anyMatch(key -> !ENVELOPE_KEYS.contains(key))
            || requiredInt(value, "schemaVersion") != 2
            || requiredLong(value, "sequence") < 1
            || !ID.matcher(requiredString(value, "eventId")).matches()
            || !SERVER_EVENTS.contains(requiredString(value, "eventType"))
            || !requiredString(value, "agentId").equals(expectedAgentId)
            || !"ELBELIA_BACKEND".equals(requiredString(value, "source"))
            || requiredBoolean(value, "simulation")
            || !value.has("payload")
            || !value.get("payload").isJsonObject()
        ) {
            throw new IllegalArgumentException("schema_invalid");
        }
        long emittedAt = requiredLong(value, "emittedAt");
        // Accepts emittedAt from now minus 600,000 up to now plus 60,000. With now = 1,000,000, a
        // value of 300,000 is stale, 1,070,000 is from the future and 950,000 passes.
        if (emittedAt < now - 10 * 60_000L || emittedAt > now + 60_000L) {
            throw new IllegalArgumentException(emittedAt > now ? "event_from_future" : "event_stale");
        }
        JsonObject payload = value.getAsJsonObject("payload");
        // Runs after the schema and time checks, so control_forbidden is only reported for an
        // envelope that is otherwise valid.
        if (containsForbiddenKey(payload, 0)) {
            throw new IllegalArgumentException("control_forbidden");
        }
        // The payload is deep-copied so the returned Incoming does not share the parsed tree. The
        // sequence and id strings are read again from the already validated object.
        return new Incoming(
            requiredLong(value, "sequence"),
            value.get("eventId").getAsString(),
            value.get("eventType").getAsString(),
            emittedAt,
            payload.deepCopy(),
            SERVER_TRANSPORT_EVENTS.contains(value.get("eventType").getAsString())
        );
    }

    /**
     * Builds the HELLO payload: the provider version limited through TelemetrySanitizer.text to
     * 64, a fixed capability list, and resume counters in which negative inputs become 0. For
     * example, priorSequence -3 is sent as lastSequence 0.
     */
    static JsonObject hello(String providerVersion, long priorSequence, long lastServerSequence, long stateRevision) {
        JsonObject payload = new JsonObject();
        payload.addProperty("providerVersion", TelemetrySanitizer.text(providerVersion, 64));
        JsonArray capabilities = new JsonArray();
        for (String capability : new String[] {
            "visible-state", "inventory", "containers", "chat-opt-in", "outcomes",
            "snapshot-recovery", "read-only"
        }) {
            capabilities.add(capability);
        }
        payload.add("capabilities", capabilities);
        JsonObject resume = new JsonObject();
        resume.addProperty("lastSequence", Math.max(0, priorSequence));
        resume.addProperty("lastServerSequence", Math.max(0, lastServerSequence));
        resume.addProperty("stateRevision", Math.max(0, stateRevision));
        payload.add("resume", resume);
        return payload;
    }

    /**
     * Negative uptime and revision become 0, and observedAt is raised to at least 1, so a zero
     * clock reading is sent as 1.
     */
    static JsonObject heartbeat(long uptimeMs, long stateRevision, long observedAt) {
        JsonObject payload = new JsonObject();
        payload.addProperty("uptimeMs", Math.max(0, uptimeMs));
        payload.addProperty("stateRevision", Math.max(0, stateRevision));
        payload.addProperty("observedAt", Math.max(1, observedAt));
        return payload;
    }

    static boolean providerTransport(String eventType) {
        return PROVIDER_TRANSPORT_EVENTS.contains(eventType);
    }

    /**
     * Builds an ACK payload marked SERVER_TO_AGENT with persisted=true. A negative
     * contiguousSequence is sent as 0, and the id is limited to 128 through
     * TelemetrySanitizer.text.
     */
    static JsonObject ack(long contiguousSequence, String eventId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("direction", "SERVER_TO_AGENT");
        payload.addProperty("contiguousSequence", Math.max(0, contiguousSequence));
        payload.addProperty("eventId", TelemetrySanitizer.text(eventId, 128));
        payload.addProperty("persisted", true);
        return payload;
    }

    /**
     * Both sequences are raised to at least 1: nack(code, 0, -5) sends expectedSequence 1 and
     * receivedSequence 1. The overload below sends only the code.
     */
    static JsonObject nack(String code, long expectedSequence, long receivedSequence) {
        JsonObject payload = new JsonObject();
        payload.addProperty("code", TelemetrySanitizer.text(code, 64));
        payload.addProperty("expectedSequence", Math.max(1, expectedSequence));
        payload.addProperty("receivedSequence", Math.max(1, receivedSequence));
        return payload;
    }

    static JsonObject nack(String code) {
        JsonObject payload = new JsonObject();
        payload.addProperty("code", TelemetrySanitizer.text(code, 64));
        return payload;
    }

    /**
     * Accepts a WELCOME payload only with exactly the nine expected keys and these values:
     * protocol 2, the same maximum frame size as this codec, and a queue limit of 1 to 2048. It
     * also needs a SNAPSHOT resume decision, both replay bounds JSON null, and live automation
     * off. Because the key set is exact, the get calls on the replay bounds cannot return null.
     */
    static Welcome welcome(JsonObject payload) {
        Set<String> expected = Set.of(
            "protocolVersion", "heartbeatSeconds", "maximumPayloadBytes", "maximumQueueEvents",
            "serverSessionId", "resumeDecision", "firstReplaySequence", "lastReplaySequence",
            "liveAutomationAllowed"
        );
        if (payload == null
            || !payload.keySet().equals(expected)
            || requiredInt(payload, "protocolVersion") != 2
            || requiredInt(payload, "maximumPayloadBytes") != MAX_FRAME_BYTES
            || requiredInt(payload, "maximumQueueEvents") < 1
            || requiredInt(payload, "maximumQueueEvents") > 2048
            || !"SNAPSHOT".equals(requiredString(payload, "resumeDecision"))
            || !payload.get("firstReplaySequence").isJsonNull()
            || !payload.get("lastReplaySequence").isJsonNull()
            || requiredBoolean(payload, "liveAutomationAllowed")
        ) {
            throw new IllegalArgumentException("welcome_invalid");
        }
        // The heartbeat interval must be 10 to 60 seconds inclusive; 5 or 61 is rejected.
        int heartbeat = requiredInt(payload, "heartbeatSeconds");
        if (heartbeat < 10 || heartbeat > 60) {
            throw new IllegalArgumentException("welcome_invalid");
        }
        String sessionId = requiredString(payload, "serverSessionId");
        // The session id only has to parse as a UUID; the string itself is returned.
        try {
            UUID.fromString(sessionId);
        } catch (Exception error) {
            throw new IllegalArgumentException("welcome_invalid");
        }
        // protocolVersion and maximumPayloadBytes were already checked to equal 2 and
        // MAX_FRAME_BYTES, so the constants are used directly.
        return new Welcome(2, heartbeat, MAX_FRAME_BYTES, requiredInt(payload, "maximumQueueEvents"), sessionId);
    }

    /**
     * Requires exactly the keys direction, contiguousSequence, eventId and persisted, with
     * direction AGENT_TO_SERVER and persisted true. Then the contiguous sequence must be at least
     * 1 and eventId must match ID.
     */
    static Acknowledgement acknowledgement(JsonObject payload) {
        Set<String> expected = Set.of("direction", "contiguousSequence", "eventId", "persisted");
        if (payload == null
            || !payload.keySet().equals(expected)
            || !"AGENT_TO_SERVER".equals(requiredString(payload, "direction"))
            || !requiredBoolean(payload, "persisted")
        ) {
            throw new IllegalArgumentException("ack_invalid");
        }
        long contiguous = requiredLong(payload, "contiguousSequence");
        String eventId = requiredString(payload, "eventId");
        if (contiguous < 1 || !ID.matcher(eventId).matches()) {
            throw new IllegalArgumentException("ack_invalid");
        }
        return new Acknowledgement(contiguous, eventId);
    }

    /**
     * Only validates and returns nothing. Both keys are optional, so an empty object passes. A
     * present reason must be non-blank after TelemetrySanitizer.text at 64, and a present
     * expectedSequence must be at least 1.
     */
    static void snapshotRequest(JsonObject payload) {
        if (payload == null
            || payload.keySet().stream().anyMatch(key -> !Set.of("reason", "expectedSequence").contains(key))
        ) {
            throw new IllegalArgumentException("snapshot_request_invalid");
        }
        if (payload.has("reason") && TelemetrySanitizer.text(payload.get("reason").getAsString(), 64).isBlank()) {
            throw new IllegalArgumentException("snapshot_request_invalid");
        }
        if (payload.has("expectedSequence") && requiredLong(payload, "expectedSequence") < 1) {
            throw new IllegalArgumentException("snapshot_request_invalid");
        }
    }

    /**
     * Any failure, such as a missing key (get returns null) or a non-numeric value, becomes
     * schema_invalid. No primitive type check is made, so Gson's own conversions apply to the
     * value.
     */
    private static int requiredInt(JsonObject value, String name) {
        try {
            return value.get(name).getAsInt();
        } catch (Exception error) {
            throw new IllegalArgumentException("schema_invalid");
        }
    }

    private static long requiredLong(JsonObject value, String name) {
        try {
            return value.get(name).getAsLong();
        } catch (Exception error) {
            throw new IllegalArgumentException("schema_invalid");
        }
    }

    /**
     * Unlike requiredInt and requiredLong, the value must be a JSON string. The inner throw is
     * caught by the outer catch and thrown again with the same code.
     */
    private static String requiredString(JsonObject value, String name) {
        try {
            if (!value.has(name)
                || !value.get(name).isJsonPrimitive()
                || !value.get(name).getAsJsonPrimitive().isString()
            ) {
                throw new IllegalArgumentException("schema_invalid");
            }
            return value.get(name).getAsString();
        } catch (Exception error) {
            throw new IllegalArgumentException("schema_invalid");
        }
    }

    /**
     * Accepts only a JSON boolean, not a string such as "true".
     */
    private static boolean requiredBoolean(JsonObject value, String name) {
        try {
            if (!value.has(name)
                || !value.get(name).isJsonPrimitive()
                || !value.get(name).getAsJsonPrimitive().isBoolean()
            ) {
                throw new IllegalArgumentException("schema_invalid");
            }
            return value.get(name).getAsBoolean();
        } catch (Exception error) {
            throw new IllegalArgumentException("schema_invalid");
        }
    }

    /**
     * Walks objects and arrays recursively, adding one to depth at each nesting step. Anything
     * deeper than depth 8 is not inspected, which also bounds the recursion. Nulls and primitives
     * never match.
     */
    private static boolean containsForbiddenKey(JsonElement value, int depth) {
        if (value == null || value.isJsonNull() || depth > 8) {
            return false;
        }
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                if (containsForbiddenKey(child, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        if (!value.isJsonObject()) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            // Keys are normalized before the lookup, so "Access-Token" and "access_token" both
            // become accesstoken and match.
            String normalized = entry.getKey().toLowerCase().replaceAll("[^a-z0-9]", "");
            if (FORBIDDEN_KEYS.contains(normalized) || containsForbiddenKey(entry.getValue(), depth + 1)) {
                return true;
            }
        }
        return false;
    }
}
