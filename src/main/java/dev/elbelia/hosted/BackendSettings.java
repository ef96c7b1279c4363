/*
 * Holds the hosted feed settings as an immutable record. It offers first-run defaults and a
 * validated copy that normalizes the endpoint and the reconnect bounds.
 */
package dev.elbelia.hosted;

import dev.elbelia.telemetry.ProviderEndpoint;

public record BackendSettings(
        int version,
        boolean enabled,
        String endpoint,
        boolean localFallback,
        boolean preApiSharing,
        boolean matchBackendFilters,
        int minimumReconnectSeconds,
        int maximumReconnectSeconds) {
    /**
     * Stamped on every value built by defaults() or validated(). BackendSettingsManager rewrites
     * the stored file when its version is lower than this.
     */
    public static final int CURRENT_VERSION = 6;

    public static BackendSettings defaults() {
        return new BackendSettings(
                CURRENT_VERSION,
                true,
                "wss://feed.hostedflips.example/v1/flips",
                true,
                false,
                true,
                1,
                60);
    }

    /**
     * Builds a new record rather than changing this one. The endpoint goes through
     * ProviderEndpoint.hostedFeed and falls back to the default endpoint if that throws.
     * localFallback is forced true. The minimum is clamped to 1..30 and the maximum to
     * minimum..300. For example, min 0 and max 500 become 1 and 300, while min 45 and max 10
     * become 30 and 30.
     */
    public BackendSettings validated() {
        String safeEndpoint;
        try {
            safeEndpoint = ProviderEndpoint.hostedFeed(endpoint).toString();
        } catch (Exception ignored) {
            safeEndpoint = defaults().endpoint;
        }
        int minimum = Math.clamp(minimumReconnectSeconds, 1, 30);
        return new BackendSettings(
                CURRENT_VERSION,
                enabled,
                safeEndpoint,
                true,
                preApiSharing,
                matchBackendFilters,
                minimum,
                Math.clamp(maximumReconnectSeconds, minimum, 300));
    }
}
