/*
 * Tests the reports sent to the backend. A marked competitor chat line is parsed into an auction
 * id and a risky flag and passed to the audit client. An observed auction id is reported once even
 * when seen twice. Item NBT and lore are parsed into auction ids and price hints.
 */
package dev.elbelia.hosted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostedReportsTest {
    /**
     * A 32-character hex auction id in the undashed form the parsers produce.
     */
    private static final String ID = "9a8b7c6d5e4f30211203948576abcdef";

    @TempDir
    Path dir;

    /**
     * Builds a chat line as the observer sees it: a prefix and item text, then a [VIEW] button and
     * a [?] button whose click commands both carry the auction id.
     */
    private static Component coflLine(String prefix) {
        return Component.literal(prefix + "Hyperion 880M -> 960M ")
                .append(Component.literal("[VIEW]").withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/viewauction " + ID))))
                .append(Component.literal("[?]").withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/cofl dialog flipoptions " + ID))));
    }

    @Test
    void competitorLinesAndObservedAuctionsReachTheBackend() throws Exception {
        Linked linked = new Linked(dir);
        BackendSettingsManager sharing = linked.backend;
        // Submission needs pre-API sharing switched on.
        sharing.setPreApiSharing(true);

        try (CompetitorAuditClient audit = new CompetitorAuditClient(sharing, linked.account::deviceToken, null)) {
            // The installed observer forwards each parsed line to the audit client. Risky comes
            // from the line, and the last argument is false.
            CompetitorFlipObserver.install(new CompetitorFlipObserver(observation -> audit.analyze(observation.auctionId(), observation.risky(), false)));
            CompetitorFlipObserver.observeDisplayed(coflLine("RISKY: "));
            // Submission runs in the background, so the test waits for one submitted, one stored
            // and none failed.
            Linked.await(() -> audit.status().startsWith("submitted/stored/failed 1/1/0"), audit::status);
        }
        try (PreApiReporter reporter = new PreApiReporter(sharing, linked.account::deviceToken, "2.0.0")) {
            reporter.reportObservedAuction(ID, "ITEM_NBT:AUCTION_ID");
            // The same id is reported a second time, yet only one submission is made.
            reporter.reportObservedAuction(ID, "ITEM_NBT:AUCTION_ID");
            Linked.await(() -> reporter.status().observedAccepted() == 1, reporter::status);
            assertEquals(1, reporter.status().observedSubmitted());
            assertEquals("observed", reporter.status().lastObservedCode());
        }
    }

    @Test
    void observersReadClickCommandsAndItemNbt() {
        // A colour code before "RISKY:" still leaves the line marked risky.
        Optional<CompetitorFlipObserver.Observation> risky = CompetitorFlipObserver.parse(coflLine("§cRISKY: "));
        assertEquals(ID, risky.orElseThrow().auctionId());
        assertTrue(risky.get().risky());
        // A line with only the [VIEW] click and no [?] dialog click gives no observation.
        assertEquals(Optional.empty(), CompetitorFlipObserver.parse(Component.literal("Hyperion ")
                .append(Component.literal("[VIEW]").withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/viewauction " + ID))))));

        CompoundTag extra = new CompoundTag();
        // The NBT id is uppercase and dashed, and the observation returns it lowercased without
        // dashes, equal to ID.
        extra.put("auction_id", new StringTag("9A8B7C6D-5E4F-3021-1203-948576ABCDEF"));
        CompoundTag root = new CompoundTag();
        root.put("ExtraAttributes", extra);
        NoKeyAuctionIdentifierProbe.Observation observation = NoKeyAuctionIdentifierProbe.fromTag(root, 0).orElseThrow();
        assertEquals(ID, observation.auctionId());
        // The source label is limited to 1–48 uppercase letters, digits, underscores, colons and
        // dashes.
        assertTrue(observation.source().matches("[A-Z0-9_:-]{1,48}"), observation.source());

        // Colour codes and the rank prefix are stripped. Of the two "Buy it now" lines, the hint
        // keeps 880,000,000, not 1,250,000.
        assertEquals(Optional.of(new PreApiLoreParser.Hint("Hyperion", "ExamplePlayer", 880_000_000L)),
                PreApiLoreParser.parse("§6Hyperion", List.of("§7Seller: §b[MVP+] ExamplePlayer", "§7Buy it now: §61,250,000 coins", "Buy it now: 880,000,000 coins"), ""));
    }
}
