/*
 * Immutable telemetry configuration whose constructor only normalizes the agent id. validated
 * returns a copy with the numeric fields clamped, an unrecognized agent id blanked and the schema
 * version reset. Each with method rebuilds the record with one field changed and passes it through
 * validated.
 */
package dev.elbelia.telemetry;

import java.util.regex.Pattern;

public record TelemetrySettings(
        int schemaVersion,
        boolean enabled,
        String agentId,
        int maximumUpdatesPerSecond,
        boolean chatTelemetry,
        boolean anonymization,
        boolean mapTelemetry,
        int heartbeatSeconds,
        int minimumReconnectMillis,
        int maximumReconnectMillis) {
    public static final int CURRENT_VERSION = 2;

    /**
     * Accepts either a hyphenated hexadecimal UUID form or an agent_ or provider_ prefix followed
     * by 1 to 96 letters, digits, underscores or hyphens.
     */
    private static final Pattern AGENT_ID = Pattern.compile(
            "(?:[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}|(?:agent|provider)_[A-Za-z0-9_-]{1,96})");

    public TelemetrySettings {
        // Null becomes empty and surrounding whitespace is stripped, so the matcher in validated
        // never receives null.
        agentId = agentId == null ? "" : agentId.strip();
    }

    /**
     * Disabled, anonymizing, with chat and map telemetry off, 10 updates per second, a 20 s
     * heartbeat and reconnect delays from 1 s to 60 s.
     */
    public static TelemetrySettings defaults() {
        return new TelemetrySettings(CURRENT_VERSION, false, "", 10, false, true, false, 20, 1_000, 60_000);
    }

    public TelemetrySettings validated() {
        // An invalid id is cleared rather than rejected.
        String safeAgentId = AGENT_ID.matcher(agentId).matches() ? agentId : "";
        // Math.clamp bounds the value, so for example a rate of 0 becomes 1 and 25 becomes 10.
        int rate = Math.clamp(maximumUpdatesPerSecond, 1, 10);
        int heartbeat = Math.clamp(heartbeatSeconds, 10, 60);
        int minimum = Math.clamp(minimumReconnectMillis, 250, 30_000);
        // Clamped against the already clamped minimum, which keeps maximum at or above minimum.
        // For example, a minimum of 40_000 becomes 30_000, and a maximum of 5_000 is then raised
        // to 30_000.
        int maximum = Math.clamp(maximumReconnectMillis, minimum, 300_000);
        return new TelemetrySettings(
                CURRENT_VERSION,
                enabled,
                safeAgentId,
                rate,
                chatTelemetry,
                anonymization,
                mapTelemetry,
                heartbeat,
                minimum,
                maximum);
    }

    /**
     * An invalid value yields an empty agentId rather than an exception.
     */
    public TelemetrySettings withAgentId(String value) {
        return new TelemetrySettings(
                        CURRENT_VERSION,
                        enabled,
                        value,
                        maximumUpdatesPerSecond,
                        chatTelemetry,
                        anonymization,
                        mapTelemetry,
                        heartbeatSeconds,
                        minimumReconnectMillis,
                        maximumReconnectMillis)
                .validated();
    }

    public TelemetrySettings withEnabled(boolean value) {
        return new TelemetrySettings(
                        CURRENT_VERSION,
                        value,
                        agentId,
                        maximumUpdatesPerSecond,
                        chatTelemetry,
                        anonymization,
                        mapTelemetry,
                        heartbeatSeconds,
                        minimumReconnectMillis,
                        maximumReconnectMillis)
                .validated();
    }

    public TelemetrySettings withChatTelemetry(boolean value) {
        return new TelemetrySettings(
                        CURRENT_VERSION,
                        enabled,
                        agentId,
                        maximumUpdatesPerSecond,
                        value,
                        anonymization,
                        mapTelemetry,
                        heartbeatSeconds,
                        minimumReconnectMillis,
                        maximumReconnectMillis)
                .validated();
    }

    public TelemetrySettings withRate(int updatesPerSecond) {
        return new TelemetrySettings(
                        CURRENT_VERSION,
                        enabled,
                        agentId,
                        updatesPerSecond,
                        chatTelemetry,
                        anonymization,
                        mapTelemetry,
                        heartbeatSeconds,
                        minimumReconnectMillis,
                        maximumReconnectMillis)
                .validated();
    }

    public TelemetrySettings withAnonymization(boolean value) {
        return new TelemetrySettings(
                        CURRENT_VERSION,
                        enabled,
                        agentId,
                        maximumUpdatesPerSecond,
                        chatTelemetry,
                        value,
                        mapTelemetry,
                        heartbeatSeconds,
                        minimumReconnectMillis,
                        maximumReconnectMillis)
                .validated();
    }
}
