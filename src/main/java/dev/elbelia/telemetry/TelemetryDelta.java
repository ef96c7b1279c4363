/*
 * A null patch becomes empty and any other is deep-copied, so empty() ignores later caller
 * changes.
 */
package dev.elbelia.telemetry;

import com.google.gson.JsonObject;

public record TelemetryDelta(long baseRevision, long revision, long observedAt, JsonObject patch) {
    public TelemetryDelta {
        patch = patch == null ? new JsonObject() : patch.deepCopy();
    }

    public boolean empty() {
        return patch.size() == 0;
    }
}
