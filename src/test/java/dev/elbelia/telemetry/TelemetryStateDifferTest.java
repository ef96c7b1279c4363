/*
 * Checks the telemetry differ in two cases. Diffing from no previous snapshot gives a nine-entry
 * patch. Diffing two snapshots gives only the sections that changed, and a section that went away
 * is written as JSON null.
 */
package dev.elbelia.telemetry;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelemetryStateDifferTest {
    /**
     * Connection stays fixed and the other sections stay null, so two snapshots from this helper
     * differ only in time, scoreboard and queue.
     */
    private static TelemetrySnapshot snapshot(long at, List<String> scoreboard, TelemetrySnapshot.QueueState queue) {
        return new TelemetrySnapshot(at, new TelemetrySnapshot.Connection("CONNECTED", "mc.hypixel.net", null, 40L),
                null, null, null, null, scoreboard, queue, null, null);
    }

    @Test
    void patchHoldsOnlyChangedSectionsWithClearedOnesAsNull() {
        TelemetrySnapshot first = snapshot(1, List.of("SKYBLOCK"), new TelemetrySnapshot.QueueState(1, false, 1, 0, 0, 0));
        assertEquals(9, TelemetryStateDiffer.between(null, first, 0, 1).patch().size());

        TelemetrySnapshot second = snapshot(2, null, new TelemetrySnapshot.QueueState(2, false, 2, 0, 0, 0));
        TelemetryDelta delta = TelemetryStateDiffer.between(first, second, 1, 2);
        // Clearing the scoreboard and moving the queue size from 1 to 2 give two entries; the new
        // time is carried by observedAt, not by the patch.
        assertEquals(2, delta.patch().size());
        assertTrue(delta.patch().get("scoreboard").isJsonNull());
        assertEquals(2, delta.patch().getAsJsonObject("queue").get("size").getAsInt());
        assertEquals(2, delta.observedAt());
    }
}
