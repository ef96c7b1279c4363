/*
 * Parses a flat control payload into a Request. The payload names a control, may carry a requestId
 * and an expiresAt, and has one extra field for the controls that carry a value. Keys outside the
 * common set and the control's own extra field are rejected as control_forbidden.
 */
package dev.elbelia.telemetry;

import com.google.gson.JsonObject;

import java.util.Set;

public final class TelemetryControlPolicy {
    private static final Set<String> COMMON = Set.of("control", "requestId", "expiresAt");

    private TelemetryControlPolicy() {
    }

    public record Request(TelemetryControl control, String requestId, Integer updatesPerSecond, Boolean anonymization, long expiresAt) {
    }

    public static Request parse(JsonObject payload, long now) {
        if (payload == null || !payload.has("control")) {
            throw forbidden();
        }
        TelemetryControl control = TelemetryControl.parse(payload.get("control").getAsString());
        // Only the rate and anonymization controls may carry an extra key; whether that key is
        // present is checked further below.
        Set<String> extra = switch (control) {
            case TELEMETRY_SET_RATE -> Set.of("updatesPerSecond");
            case TELEMETRY_SET_ANONYMIZATION -> Set.of("anonymization");
            default -> Set.of();
        };
        for (String key : payload.keySet()) {
            if (!COMMON.contains(key) && !extra.contains(key)) {
                throw forbidden();
            }
        }
        String requestId = payload.has("requestId") ? TelemetrySanitizer.text(payload.get("requestId").getAsString(), 96) : "";
        // Without expiresAt the request expires 30,000 after now. A given value must fall between
        // now and now plus 300,000: with now 1,000,000, a value of 1,400,000 is rejected as
        // control_expired.
        long expiresAt = payload.has("expiresAt") ? payload.get("expiresAt").getAsLong() : now + 30_000L;
        if (expiresAt < now || expiresAt > now + 300_000L) {
            throw new IllegalArgumentException("control_expired");
        }
        Integer rate = null;
        Boolean anonymization = null;
        if (control == TelemetryControl.TELEMETRY_SET_RATE) {
            if (!payload.has("updatesPerSecond")) {
                throw forbidden();
            }
            rate = payload.get("updatesPerSecond").getAsInt();
            if (rate < 1 || rate > 10) {
                throw new IllegalArgumentException("schema_invalid");
            }
        }
        if (control == TelemetryControl.TELEMETRY_SET_ANONYMIZATION) {
            if (!payload.has("anonymization")) {
                throw forbidden();
            }
            anonymization = payload.get("anonymization").getAsBoolean();
            // Disabling anonymization is refused; only a true value is accepted.
            if (!anonymization) {
                throw new IllegalArgumentException("privacy_downgrade_forbidden");
            }
        }
        return new Request(control, requestId, rate, anonymization, expiresAt);
    }

    private static IllegalArgumentException forbidden() {
        return new IllegalArgumentException("control_forbidden");
    }
}
