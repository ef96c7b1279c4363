/*
 * Builds Gson JSON payloads for telemetry events from TelemetrySnapshot values. A full snapshot
 * nests a Minecraft section alongside the queue, flip and diagnostics sections. discrete instead
 * compares two snapshots part by part and yields one Emission per changed part, in a fixed order.
 * Timestamps are clamped to at least 1, and the shared Gson writes null fields so absent parts
 * still appear as JSON null.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class TelemetryPayloads {
    /**
     * serializeNulls makes null fields inside serialized records appear as JSON null instead of
     * being omitted.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * One event ready to send: its type name, its payload object and a discrete flag, which
     * discrete sets to true on every emission it builds.
     */
    record Emission(String eventType, JsonObject payload, boolean discrete) {}

    record ActiveAuction(
            String auctionId,
            TelemetrySnapshot.VisibleItem item,
            long price,
            String state,
            long observedAt,
            String provenance) {
        /**
         * Auction ids are 8 to 64 ASCII letters, digits, underscores or hyphens.
         */
        private static final Pattern AUCTION_ID = Pattern.compile("[A-Za-z0-9_-]{8,64}");
        private static final Set<String> STATES = Set.of(
                "ACTIVE", "SOLD", "EXPIRED", "CLAIMABLE");
        private static final Set<String> PROVENANCE = Set.of(
                "PROVIDER", "MINECRAFT_GUI", "MINECRAFT_CHAT");

        /**
         * Rejects a malformed id, a null item, a negative price, an unknown state or provenance,
         * or an observedAt below 1. A price of 0 is accepted, and every failure carries the same
         * message.
         */
        ActiveAuction {
            if (auctionId == null || !AUCTION_ID.matcher(auctionId).matches()
                    || item == null || price < 0 || state == null || !STATES.contains(state)
                    || observedAt < 1 || provenance == null || !PROVENANCE.contains(provenance)) {
                throw new IllegalArgumentException("active_auction_invalid");
            }
        }
    }

    private TelemetryPayloads() {}

    static JsonObject minecraft(TelemetrySnapshot value) {
        JsonObject minecraft = new JsonObject();
        // A zero or negative snapshot time is sent as 1.
        minecraft.addProperty("observedAt", Math.max(1L, value.observedAt()));
        minecraft.add("connection", GSON.toJsonTree(value.connection()));
        minecraft.add("account", GSON.toJsonTree(value.account()));
        minecraft.add("player", GSON.toJsonTree(value.player()));
        minecraft.add("inventory", GSON.toJsonTree(value.inventory()));
        minecraft.add("screen", GSON.toJsonTree(value.screen()));
        minecraft.add("scoreboard", GSON.toJsonTree(value.scoreboard()));
        // The map section is written as null whatever the snapshot holds.
        minecraft.add("map", JsonNull.INSTANCE);
        return minecraft;
    }

    static JsonObject snapshot(TelemetrySnapshot value, long revision, long baseSequence) {
        JsonObject payload = new JsonObject();
        // For example, a revision of 0 becomes 1 and a baseSequence of -5 becomes 0.
        payload.addProperty("revision", Math.max(1L, revision));
        payload.addProperty("baseSequence", Math.max(0L, baseSequence));
        payload.add("minecraft", minecraft(value));
        payload.add("queue", GSON.toJsonTree(value.queue()));
        payload.add("activeFlip", GSON.toJsonTree(value.activeFlip()));
        payload.add("diagnostics", GSON.toJsonTree(value.diagnostics()));
        return payload;
    }

    static JsonObject activeAuctions(List<ActiveAuction> items, long observedAt) {
        JsonObject payload = new JsonObject();
        // A null list is sent as an empty array, not as null.
        payload.add("items", GSON.toJsonTree(items == null ? List.of() : items));
        payload.addProperty("observedAt", Math.max(1L, observedAt));
        return payload;
    }

    static JsonObject player(TelemetrySnapshot.Player value, long observedAt) {
        // The player must be non-null, because Gson turns null into JsonNull and getAsJsonObject
        // then throws IllegalStateException.
        JsonObject payload = GSON.toJsonTree(value).getAsJsonObject();
        payload.addProperty("observedAt", Math.max(1L, observedAt));
        return payload;
    }

    /**
     * Both snapshots must be non-null, and every emission takes its observedAt from the after
     * snapshot. Changes to inventory, queue and diagnostics are skipped when the new value is
     * null. Changes to connection, scoreboard and flip are still emitted when the new value is
     * null.
     */
    static List<Emission> discrete(TelemetrySnapshot before, TelemetrySnapshot after, long revision) {
        long observedAt = Math.max(1L, after.observedAt());
        List<Emission> result = new ArrayList<>();
        if (!Objects.equals(before.connection(), after.connection())) {
            JsonObject payload = new JsonObject();
            payload.add("connection", GSON.toJsonTree(after.connection()));
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("CLIENT_CONNECTION_CHANGED", payload, true));
        }
        if (!Objects.equals(before.inventory(), after.inventory()) && after.inventory() != null) {
            JsonObject payload = new JsonObject();
            payload.add("inventory", GSON.toJsonTree(after.inventory()));
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("INVENTORY_SNAPSHOT", payload, true));
        }
        if (!Objects.equals(before.screen(), after.screen())) {
            JsonObject payload = new JsonObject();
            // A new screen whose kind is not NONE counts as an opened container. A change to null
            // or to NONE counts as a close that reports the previous window id, so going from
            // windowId 3 to null emits CONTAINER_CLOSED with windowId 3.
            if (after.screen() != null && !"NONE".equals(after.screen().kind())) {
                payload.add("screen", GSON.toJsonTree(after.screen()));
                payload.addProperty("observedAt", observedAt);
                result.add(new Emission("CONTAINER_OPENED", payload, true));
            } else {
                // windowId is boxed, so a missing previous screen or window id is written as JSON
                // null.
                Integer windowId = before.screen() == null ? null : before.screen().windowId();
                if (windowId == null) {
                    payload.add("windowId", JsonNull.INSTANCE);
                } else {
                    payload.addProperty("windowId", windowId);
                }
                payload.addProperty("observedAt", observedAt);
                result.add(new Emission("CONTAINER_CLOSED", payload, true));
            }
        }
        if (!Objects.equals(before.scoreboard(), after.scoreboard())) {
            JsonObject payload = new JsonObject();
            // A removed scoreboard is sent as an empty lines array.
            payload.add("lines", GSON.toJsonTree(after.scoreboard() == null ? List.of() : after.scoreboard()));
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("SCOREBOARD_CHANGED", payload, true));
        }
        if (!Objects.equals(before.queue(), after.queue()) && after.queue() != null) {
            JsonObject payload = new JsonObject();
            // Depth is clamped to at least 0, and state is PAUSED or ACTIVE depending on the
            // paused flag.
            payload.addProperty("depth", Math.max(0, after.queue().size()));
            payload.addProperty("state", after.queue().paused() ? "PAUSED" : "ACTIVE");
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("LOCAL_QUEUE_CHANGED", payload, true));
        }
        if (!Objects.equals(before.diagnostics(), after.diagnostics()) && after.diagnostics() != null) {
            JsonObject payload = new JsonObject();
            payload.add("diagnostics", GSON.toJsonTree(after.diagnostics()));
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("LOCAL_DIAGNOSTICS_CHANGED", payload, true));
        }
        if (!Objects.equals(before.activeFlip(), after.activeFlip())) {
            JsonObject payload = new JsonObject();
            payload.add("flip", GSON.toJsonTree(after.activeFlip()));
            payload.addProperty("observedAt", observedAt);
            result.add(new Emission("ACTIVE_FLIP_CHANGED", payload, true));
        }
        // Returns an unmodifiable list, which is empty when nothing changed.
        return List.copyOf(result);
    }
}
