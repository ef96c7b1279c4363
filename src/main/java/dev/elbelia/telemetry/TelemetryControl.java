package dev.elbelia.telemetry;

/** The controls the backend may send the provider; on the wire each is its constant name. */
public enum TelemetryControl {
    TELEMETRY_PAUSE,
    TELEMETRY_RESUME,
    TELEMETRY_SNAPSHOT_REQUEST,
    TELEMETRY_SET_RATE,
    TELEMETRY_SET_ANONYMIZATION,
    TELEMETRY_ROTATE_CREDENTIAL,
    TELEMETRY_RECONNECT;

    /** Throws IllegalArgumentException("control_forbidden") for any other name, which becomes the NACK code. */
    public static TelemetryControl parse(String value) {
        // Exact, case-sensitive match on the constant name, so null and "telemetry_pause" both
        // throw.
        for (TelemetryControl control : values()) {
            if (control.name().equals(value)) return control;
        }
        throw new IllegalArgumentException("control_forbidden");
    }
}
