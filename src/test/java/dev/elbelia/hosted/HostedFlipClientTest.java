/*
 * Tests the hosted flip client. A live session against a linked account delivers backend-accepted
 * flips to the inbox and records server rejections. Direct handle calls check the sequence,
 * replay, rejection and malformed counters. Separate checks cover the latency percentiles and the
 * reconnect backoff formula.
 */
package dev.elbelia.hosted;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipRankingSettings;
import dev.elbelia.flips.FlipSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HostedFlipClientTest {
    @TempDir
    Path dir;

    @Test
    void feedGoesLiveDeliversBackendAcceptedFlipsAndExplainsServerRejections() throws Exception {
        // Linking first gives the client a device token to connect with.
        Linked linked = new Linked(dir);
        FlipInbox inbox = new FlipInbox(FlipSettings.defaults(), FlipRankingSettings.balanced());
        // The client reads filters through inbox::settings and hands flips to inbox::offer.
        // Try-with-resources closes its connection when the test ends.
        try (HostedFlipClient hosted = new HostedFlipClient(linked.backend, linked.account::deviceToken, inbox::settings, inbox::offer, "2.0.0")) {
            hosted.forceReconnect();
            // Connecting is asynchronous, so the test polls until three flips have been received.
            Linked.await(() -> hosted.status().received() == 3, hosted::status);
            assertEquals("LIVE", hosted.status().state());
            // Reversing the inbox history gives the two accepted items in the order asserted.
            assertEquals(List.of("Hyperion", "Aspect of the Dragons"), inbox.history().reversed().stream().map(FlipOpportunity::itemName).toList());
            assertEquals(3, hosted.status().serverRejected());
            // Three server rejections are counted, but whyRejections holds a single candidate.
            assertEquals(List.of("Necron's Chestplate"), hosted.whyRejections().stream().map(HostedFlipClient.RejectedCandidate::itemName).toList());

            hosted.forceReconnect();
            // After a second reconnect, five flips arrive as replays and the received count stays
            // at 3. Replayed flips are tallied apart from fresh ones.
            Linked.await(() -> hosted.status().replayed() == 5, hosted::status);
            assertEquals(3, hosted.status().received());
        }
    }

    /**
     * Builds a flip message with a 1,000,000 purchase and a 2,000,000 target. Only sequence,
     * replay, backendAccepted, id and net profit vary.
     */
    private static String flip(long sequence, boolean replay, boolean accepted, String id, long profit) {
        return "{\"type\":\"flip\",\"sequence\":" + sequence + ",\"replay\":" + replay + ",\"backendAccepted\":" + accepted
                + ",\"flip\":{\"auctionId\":\"" + id + "\",\"itemName\":\"Item " + id + "\",\"purchasePrice\":1000000,\"targetPrice\":2000000,"
                + "\"netProfit\":" + profit + ",\"roiPercent\":50.0,\"valuationSource\":\"SOLD_EXACT\",\"confidencePercent\":80,"
                + "\"riskPercent\":20,\"estimatedSellHours\":2.0,\"category\":\"\",\"rarity\":\"\"}}";
    }

    @Test
    void sequenceReplayMatchModeWhyFloorLatencyAndBackoffRules() throws Exception {
        BackendSettingsManager backend = new BackendSettingsManager(dir.resolve("backend.json"));
        FlipInbox inbox = new FlipInbox(FlipSettings.defaults(), FlipRankingSettings.balanced());
        // An empty token supplier is enough here because handle is fed messages directly and
        // nothing connects.
        HostedFlipClient hosted = new HostedFlipClient(backend, () -> "", inbox::settings, inbox::offer, "2.0.0");
        long now = System.nanoTime();
        // The sequences arrive as 1, 4, 3, then 2 as a replay. Sequence 5 is not backend-accepted,
        // 6 has a 10-coin profit, 7 is a server rejection and the last message is not JSON.
        // Together they touch every counter.
        hosted.handle(flip(1, false, true, "a1", 500_000L), now);
        hosted.handle(flip(4, false, true, "a4", 500_000L), now);
        hosted.handle(flip(3, false, true, "a3", 500_000L), now);
        hosted.handle(flip(2, true, true, "a2", 500_000L), now);
        hosted.handle(flip(5, false, false, "a5", 500_000L), now);
        hosted.handle(flip(6, false, true, "a6", 10L), now);
        hosted.handle("{\"type\":\"rejected\",\"sequence\":7,\"reason\":\"risk above 50%\",\"candidate\":{\"itemName\":\"Low\","
                + "\"netProfit\":50,\"roiPercent\":1.0,\"confidencePercent\":70,\"riskPercent\":70,\"soldSamples\":9,\"auctionId\":\"x\"}}", now);
        hosted.handle("not json", now);
        HostedFlipClient.Status status = hosted.status();
        assertEquals(List.of(2L, 1L, 1L, 4L, 2L, 1L, 2L, 1L),
                List.of(status.sequenceGaps(), status.outOfOrder(), status.replayed(), status.received(), status.accepted(),
                        status.rejected(), status.serverRejected(), status.malformed()));
        // Sequence 6's net profit of 10 fails the default 100,000 floor, and that produces this
        // local rejection text.
        assertEquals("profit below 100000", status.lastRejection());
        // The last server rejection carries the reason from the type "rejected" message.
        assertEquals("risk above 50%", status.lastServerRejection());
        assertEquals(List.of(), hosted.whyRejections());

        HostedLatencyTelemetry latency = new HostedLatencyTelemetry();
        // Recording 1 through 100 makes the 50th, 95th and 99th percentiles land on 50, 95 and 99.
        for (int i = 1; i <= 100; i++) latency.record(i);
        assertEquals(new HostedLatencyTelemetry.Distribution(50.0, 95.0, 99.0), latency.snapshot().receiveToActionable());

        // Validated settings with a 2-second base and a 30-second cap for the backoff.
        BackendSettings settings = new BackendSettings(6, true, "wss://feed.hostedflips.example/v1/flips", true, false, true, 2, 30).validated();
        // Attempt 0 waits the 2-second base.
        assertEquals(2_000L, HostedFlipClient.backoffMillis(settings, 0));
        // Attempt 3 doubles three times: 2 × 2³ = 16 seconds.
        assertEquals(16_000L, HostedFlipClient.backoffMillis(settings, 3));
        // Attempt 40 hits the 30-second cap instead of growing without bound.
        assertEquals(30_000L, HostedFlipClient.backoffMillis(settings, 40));
    }
}
