package dev.elbelia.ui;

import org.junit.jupiter.api.Test;
import standin.HostSession;
import standin.servers.StandIns;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command tree, keys and screens as the start registers them, driven through the example host. */
class ClientUiRegistrationTest {
    /**
     * Passes when each expected text is contained in at least one printed line. Several texts may
     * share a line, order is not checked, and the failure message lists all lines.
     */
    private static void printed(List<String> lines, String... expected) {
        for (String text : expected) {
            assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "no line with \"" + text + "\" in " + lines);
        }
    }

    @Test
    void keysAndCommandsOpenTheScreens() throws Exception {
        printed(HostSession.type("key key.elbelia.dashboard", "screen", "close"), "[screen] ElbeLiaDashboard", "CONTROL CENTER", "[EDIT FILTERS]");
        printed(HostSession.type("/elbelia flip", "screen"), "[screen] FlipBrowserScreen", "LIVE FLIPS");
        // The flip-alert key leaves no screen open, unlike the dashboard key.
        printed(HostSession.type("key key.elbelia.flip_alert", "screen"), "[screen] none");
        printed(HostSession.type("/elbelia inventory", "screen", "close"), "[screen] ElbeLiaInventoryScreen", "INVENTORY TELEMETRY");
        // Pressing i on the dashboard opens the inventory screen; closing that brings the
        // dashboard back, so the second screen query reports it.
        printed(HostSession.type("/elbelia", "press i", "screen", "close", "screen", "close"), "[screen] ElbeLiaInventoryScreen", "[screen] ElbeLiaDashboard");
    }

    @Test
    void editFiltersSavesAndTheFiltersCommandShowsIt() throws Exception {
        // Resets first because filter values persist from earlier tests in the same host.
        HostSession.type("/elbelia reset");
        List<String> lines = HostSession.type("/elbelia", "click EDIT FILTERS", "click MIN PROFIT +", "click SAVE", "close", "/elbelia filters");
        // From the 100,000 default shown below, one MIN PROFIT + click gives 200,000, which SAVE
        // keeps after the screen closes.
        printed(lines, "profit>=200,000");
        printed(HostSession.type("/elbelia reset", "/elbelia filters"), "profit>=100,000");
    }

    @Test
    void fliplogClearEmptiesTheFlipLogAndKeepsTheQueue() throws Exception {
        StandIns.start();
        HostSession.type("/elbelia link ELBE-2026");
        long deadline = System.currentTimeMillis() + 15_000L;
        while (HostSession.type("/elbelia fliplog").stream().noneMatch(line -> line.contains("2 displayed")) && System.currentTimeMillis() < deadline) Thread.sleep(100L);
        // Clearing empties the log but the queue still holds both flips.
        printed(HostSession.type("/elbelia fliplog clear", "/elbelia fliplog", "/elbelia queue"), "0 received decisions", "[ElbeLia queue] §f2 flips");
    }

    @Test
    void finderMarketAndExportCommandsAnswer() throws Exception {
        printed(HostSession.type("/elbelia status", "/elbelia diagnose", "/elbelia finders", "/elbelia why", "/elbelia help"),
                "ElbeLia ", "[ElbeLia diagnostics]", "[ElbeLia finders]", "[ElbeLia Why]", "Cumulative blocks", "Commands:");
        printed(HostSession.type("/elbelia active", "/elbelia lowstock", "/elbelia bazaar", "/elbelia export"),
                "ElbeLia exports created: config/elbelia/exports/auction-sales-");
        printed(HostSession.type("/elbelia playerfilter add BadSeller", "/elbelia playerfilter list", "/elbelia playerfilter remove BadSeller"),
                "Blocked auctions from BadSeller", "Blocked auctioneers: badseller", "Unblocked auctions from BadSeller");
    }

    @Test
    void queueHistoryAndSettingsCommandsAnswer() throws Exception {
        printed(HostSession.type("/elbelia queue", "/elbelia replay", "/elbelia session", "/elbelia leaderboard", "/elbelia fliplog"),
                "[ElbeLia queue]", "Last accepted flips", "[ElbeLia session]", "Most-profit accepted flips", "[ElbeLia flip log]");
        printed(HostSession.type("/elbelia blacklist add Hyperion", "/elbelia blacklist list", "/elbelia blacklist clear"),
                "Blacklisted Hyperion.", "ElbeLia blacklisted items: hyperion", "ElbeLia item blacklist cleared.");
        printed(HostSession.type("/elbelia preset aggressive", "/elbelia sort fastest", "/elbelia ranking liquid", "/elbelia reset"),
                "ElbeLia aggressive preset applied.", "ElbeLia queue sorted by fastest.", "ElbeLia liquid ranking weights applied.",
                "ElbeLia filters reset to safe defaults.");
        printed(HostSession.type("/elbelia dismiss 00000000000000000000000000000000", "/elbelia pause", "/elbelia resume"),
                "No queued flip matched that UUID.", "ElbeLia flip feed paused.", "ElbeLia flip feed resumed.");
    }

    @Test
    void alertBuyAndBackendCommandsAnswer() throws Exception {
        printed(HostSession.type("/elbelia chat compact", "/elbelia chat evidence on", "/elbelia chat status"),
                "ElbeLia chat alerts set to compact.", "ElbeLia chat evidence enabled.", "ElbeLia chat flip alerts are enabled.");
        // An address that is not a Discord webhook is refused, so Discord stays disabled.
        printed(HostSession.type("/elbelia discord set https://example.org/hook", "/elbelia discord status"),
                "That is not a valid Discord webhook URL.", "ElbeLia Discord disabled");
        // Only two status replies are checked: the overlay after quickbuy on, and Java Auto Buy
        // off.
        printed(HostSession.type("/elbelia quickbuy on", "/elbelia quickbuy status", "/elbelia quickbuy off", "/elbelia auto status", "/elbelia autobuy"),
                "ElbeLia auto-buy overlay is enabled; flow=IDLE", "ElbeLia Java Auto Buy is OFF.");
        printed(HostSession.type("/elbelia backend status", "/elbelia backend match status", "/elbelia sync", "/elbelia cofl", "/elbelia provider"),
                "ElbeLia backend ", "server-authoritative", "[ElbeLia Sync]", "[ElbeLia COFL]", "[ElbeLia Provider]");
    }
}
