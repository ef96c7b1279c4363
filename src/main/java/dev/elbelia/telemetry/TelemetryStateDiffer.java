/*
 * Compares two snapshots section by section and packs the sections that differ into a JSON patch,
 * tagged with the revision numbers the caller supplies and the newer snapshot's observation time.
 * Each section is compared with Objects.equals, which for these records compares every component.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Objects;

public final class TelemetryStateDiffer {
private TelemetryStateDiffer() {}

    /** Builds a patch holding only the sections that changed; a null {@code before} yields every section. */
    public static TelemetryDelta between(TelemetrySnapshot before, TelemetrySnapshot after,
                                         long baseRevision, long revision) {
        JsonObject patch = new JsonObject();
        // Each changed section is serialized whole, not field by field; a section that became null
        // is added as a JSON null, and a null after throws NullPointerException on the first
        // check.
        if (before == null || !Objects.equals(before.connection(), after.connection())) patch.add("connection", GSON.toJsonTree(after.connection()));
        if (before == null || !Objects.equals(before.account(), after.account())) patch.add("account", GSON.toJsonTree(after.account()));
        if (before == null || !Objects.equals(before.player(), after.player())) patch.add("player", GSON.toJsonTree(after.player()));
        if (before == null || !Objects.equals(before.inventory(), after.inventory())) patch.add("inventory", GSON.toJsonTree(after.inventory()));
        if (before == null || !Objects.equals(before.screen(), after.screen())) patch.add("screen", GSON.toJsonTree(after.screen()));
        if (before == null || !Objects.equals(before.scoreboard(), after.scoreboard())) patch.add("scoreboard", GSON.toJsonTree(after.scoreboard()));
        if (before == null || !Objects.equals(before.queue(), after.queue())) patch.add("queue", GSON.toJsonTree(after.queue()));
        if (before == null || !Objects.equals(before.activeFlip(), after.activeFlip())) patch.add("activeFlip", GSON.toJsonTree(after.activeFlip()));
        if (before == null || !Objects.equals(before.diagnostics(), after.diagnostics())) patch.add("diagnostics", GSON.toJsonTree(after.diagnostics()));
        // The revisions pass through unchecked, so the caller keeps baseRevision matching the
        // snapshot used as before; if nothing changed, the patch is an empty object.
        return new TelemetryDelta(baseRevision, revision, after.observedAt(), patch);
    }

    /**
     * With serializeNulls, null fields inside a section, such as a missing pingMs, are written as
     * JSON null, so a receiver sees the field cleared instead of absent.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
}
