/*
 * Turns a CONTROL_REQUEST wrapper holding exactly an action and a nested payload into the same
 * Request record that TelemetryControlPolicy.parse produces. The request must be recent, and the
 * shape of the nested payload depends on the parsed control.
 */
package dev.elbelia.telemetry;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Parses a server CONTROL_REQUEST payload. The wrapper admits only {@code action} and
 * {@code payload}.
 */
final class ServerControlParser {
    private static final Set<String> OUTER = Set.of("action", "payload");

    private ServerControlParser() {
    }

    static TelemetryControlPolicy.Request parse(
        JsonObject wire,
        String eventId,
        long emittedAt,
        long now
    ) {
        if (wire == null
            || !wire.has("action")
            || !wire.has("payload")
            || wire.keySet().stream().anyMatch(key -> !OUTER.contains(key))
        ) {
            throw forbidden();
        }
        // emittedAt must be positive and within 60,000 of now in either direction. The request
        // then expires 60,000 after emittedAt: emittedAt 1,000,000 gives expiresAt 1,060,000.
        if (emittedAt <= 0 || emittedAt < now - 60_000L || emittedAt > now + 60_000L) {
            throw new IllegalArgumentException("control_expired");
        }
        TelemetryControl control = TelemetryControl.parse(wire.get("action").getAsString());
        if (!wire.get("payload").isJsonObject()) {
            throw forbidden();
        }
        JsonObject payload = wire.getAsJsonObject("payload");
        Integer rate = null;
        Boolean anonymization = null;
        // Rate controls need exactly maximumUpdatesPerSecond in 1 to 10. Anonymization controls
        // need exactly a boolean enabled that is true. Any other control needs an empty payload.
        if (control == TelemetryControl.TELEMETRY_SET_RATE) {
            if (payload.size() != 1 || !payload.has("maximumUpdatesPerSecond")) {
                throw forbidden();
            }
            rate = payload.get("maximumUpdatesPerSecond").getAsInt();
            if (rate < 1 || rate > 10) {
                throw new IllegalArgumentException("schema_invalid");
            }
        } else if (control == TelemetryControl.TELEMETRY_SET_ANONYMIZATION) {
            if (payload.size() != 1
                || !payload.has("enabled")
                || !payload.get("enabled").isJsonPrimitive()
                || !payload.get("enabled").getAsJsonPrimitive().isBoolean()
            ) {
                throw forbidden();
            }
            anonymization = payload.get("enabled").getAsBoolean();
            if (!anonymization) {
                throw new IllegalArgumentException("privacy_downgrade_forbidden");
            }
        } else if (!payload.isEmpty()) {
            throw forbidden();
        }
        // The event id becomes the request id, limited to 96 through TelemetrySanitizer.text.
        return new TelemetryControlPolicy.Request(
            control,
            TelemetrySanitizer.text(eventId, 96),
            rate,
            anonymization,
            emittedAt + 60_000L
        );
    }

    private static IllegalArgumentException forbidden() {
        return new IllegalArgumentException("control_forbidden");
    }
}
