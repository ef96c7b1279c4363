/*
 * Immutable record for one telemetry event, holding the schema version, ids, sequence, timing,
 * payload and origin. The provider factory fills in the fixed fields for events that the provider
 * itself emits.
 */
package dev.elbelia.telemetry;

import com.google.gson.JsonElement;

import java.util.UUID;

public record TelemetryEnvelope(
        int schemaVersion,
        String eventId,
        long sequence,
        String eventType,
        String agentId,
        String userId,
        long emittedAt,
        JsonElement payload,
        String correlationId,
        String source,
        boolean simulation) {
    /**
     * Stamps schema version 2, a fresh random eventId with an evt_ prefix and the current
     * wall-clock time. It leaves userId null and sets simulation to false.
     */
    public static TelemetryEnvelope provider(long sequence, String eventType, String agentId, JsonElement payload,
            String correlationId) {
        return new TelemetryEnvelope(
                2,
                "evt_" + UUID.randomUUID(),
                sequence,
                eventType,
                agentId,
                null,
                System.currentTimeMillis(),
                payload,
                correlationId,
                "ELBELIA_FABRIC_PROVIDER",
                false);
    }
}
