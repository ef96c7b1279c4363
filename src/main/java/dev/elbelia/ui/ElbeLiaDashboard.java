/*
 * A client screen that reads the live status of the hosted feed, the independent flip engine, the
 * flip inbox, the telemetry provider and the updater on every frame and draws it as stat tiles,
 * two panels and a ranked flip list. compactLayout picks a wide or compact arrangement; init and
 * extractRenderState both call it with the current size, so the buttons and the drawn content
 * always agree. Buttons either act on those services directly or open the inventory, flip browser
 * or filter screens with this screen as their parent, so closing those returns here, while closing
 * this screen returns to the parent it was given.
 */
package dev.elbelia.ui;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettingsManager;
import dev.elbelia.hosted.HostedFlipClient;
import dev.elbelia.independent.IndependentFlipEngine;
import dev.elbelia.telemetry.LocalTelemetryProvider;
import dev.elbelia.update.GitHubReleaseUpdater;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ElbeLiaDashboard extends Screen {
    /**
     * Groups thousands and keeps up to two decimals, so 1234567 becomes "1,234,567", using the
     * default locale's symbols.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0.##");
    private final Screen parent;
    private final GitHubReleaseUpdater updater;
    private final IndependentFlipEngine finder;
    private final FlipInbox inbox;
    private final FlipSettingsManager settingsManager;
    private final HostedFlipClient hosted;
    private final QuickBuySettingsManager quickBuySettings;
    private final LocalTelemetryProvider telemetry;

    public ElbeLiaDashboard(Screen parent, GitHubReleaseUpdater updater, IndependentFlipEngine finder,
                             FlipInbox inbox, HostedFlipClient hosted,
                             FlipSettingsManager settingsManager,
                             QuickBuySettingsManager quickBuySettings,
                             LocalTelemetryProvider telemetry) {
        super(Component.literal("ElbeLia Control Center"));
        this.parent = parent;
        this.updater = updater;
        this.finder = finder;
        this.inbox = inbox;
        this.hosted = hosted;
        this.settingsManager = settingsManager;
        this.quickBuySettings = quickBuySettings;
        this.telemetry = telemetry;
    }

    @Override
    protected void init() {
        // A size below the threshold builds only the compact button set; the wide buttons below
        // are skipped entirely.
        boolean compact = compactLayout(width, height);
        if (compact) {
            initCompact();
            return;
        }
        // Both button rows are anchored to the bottom edge: at height 480 they start at 420 and
        // 446, leaving 4 px between the 22 px rows.
        int topY = height - 60;
        int bottomY = height - 34;

        addRenderableWidget(Button.builder(Component.literal("INVENTORY (I)"),
                button -> minecraft.setScreen(new ElbeLiaInventoryScreen(this, telemetry))).bounds(18, 54, 150, 22).build());
        // The label shows the setting as it was when the button was built; the handler uses the
        // settings that toggleAutoBuy returns to relabel the button in place.
        addRenderableWidget(Button.builder(Component.literal(quickBuySettings.settings().autoBuyEnabled()
                ? "AUTO-BUY: ON" : "AUTO-BUY: OFF"), button -> {
            boolean enabled = quickBuySettings.toggleAutoBuy().autoBuyEnabled();
            button.setMessage(Component.literal(enabled ? "AUTO-BUY: ON" : "AUTO-BUY: OFF"));
        }).bounds(174, 54, 150, 22).build());
        addRenderableWidget(Button.builder(Component.literal("LIVE FLIPS (B)"),
                button -> minecraft.setScreen(new FlipBrowserScreen(this, inbox, finder, hosted, settingsManager, quickBuySettings))).bounds(18, topY, 150, 22).build());
        addRenderableWidget(Button.builder(Component.literal("EDIT FILTERS"),
                button -> minecraft.setScreen(new FlipFilterScreen(this, inbox, settingsManager))).bounds(174, topY, 118, 22).build());
        addRenderableWidget(Button.builder(Component.literal("REFRESH TELEMETRY"),
                button -> telemetry.requestSnapshot()).bounds(298, topY, 172, 22).build());
        // The label is fixed when the button is built, so after toggling, a new dashboard with the
        // same original parent replaces this one and rebuilds every label; passing parent instead
        // of this keeps CLOSE returning to the outer screen.
        addRenderableWidget(Button.builder(Component.literal(inbox.paused() ? "RESUME ALERTS" : "PAUSE ALERTS"), button -> {
            inbox.togglePaused();
            minecraft.setScreen(new ElbeLiaDashboard(parent, updater, finder, inbox, hosted, settingsManager, quickBuySettings, telemetry));
        }).bounds(18, bottomY, 128, 22).build());
        addRenderableWidget(Button.builder(Component.literal("CLEAR QUEUE"),
                button -> inbox.clear()).bounds(150, bottomY, 108, 22).build());
        // Both feeds are restarted together, the engine's own feed and the hosted client.
        addRenderableWidget(Button.builder(Component.literal("RECONNECT FEEDS"),
                button -> {
                    finder.forceReconnect();
                    hosted.forceReconnect();
                }).bounds(262, bottomY, 144, 22).build());
        addRenderableWidget(Button.builder(Component.literal("CLOSE"), button -> onClose())
                .bounds(410, bottomY, 72, 22).build());
    }

    private void initCompact() {
        int margin = 12;
        int gap = 4;
        // Two buttons share the row: at width 400, (400 - 24 - 4) / 2 = 186 px each.
        int half = (width - margin * 2 - gap) / 2;
        addRenderableWidget(Button.builder(Component.literal("INVENTORY (I)"),
                button -> minecraft.setScreen(new ElbeLiaInventoryScreen(this, telemetry))).bounds(margin, 50, half, 22).build());
        addRenderableWidget(Button.builder(Component.literal(quickBuySettings.settings().autoBuyEnabled()
                ? "AUTO-BUY: ON" : "AUTO-BUY: OFF"), button -> {
            boolean enabled = quickBuySettings.toggleAutoBuy().autoBuyEnabled();
            button.setMessage(Component.literal(enabled ? "AUTO-BUY: ON" : "AUTO-BUY: OFF"));
        }).bounds(margin + half + gap, 50, half, 22).build());

        int firstY = height - 52;
        // Three buttons with two gaps: at width 400, 368 / 3 = 122 px each, and integer division
        // can leave up to 2 px unused at the right.
        int firstWidth = (width - margin * 2 - gap * 2) / 3;
        addRenderableWidget(Button.builder(Component.literal("FLIPS"),
                button -> minecraft.setScreen(new FlipBrowserScreen(this, inbox, finder, hosted, settingsManager, quickBuySettings)))
                .bounds(margin, firstY, firstWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("FILTERS"),
                button -> minecraft.setScreen(new FlipFilterScreen(this, inbox, settingsManager)))
                .bounds(margin + firstWidth + gap, firstY, firstWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("REFRESH"),
                button -> telemetry.requestSnapshot()).bounds(margin + (firstWidth + gap) * 2, firstY, firstWidth, 20).build());

        int secondY = height - 28;
        // Four buttons with three gaps: at width 400, (400 - 24 - 12) / 4 = 91 px each.
        int secondWidth = (width - margin * 2 - gap * 3) / 4;
        addRenderableWidget(Button.builder(Component.literal(inbox.paused() ? "RESUME" : "PAUSE"), button -> {
            inbox.togglePaused();
            minecraft.setScreen(new ElbeLiaDashboard(parent, updater, finder, inbox, hosted, settingsManager, quickBuySettings, telemetry));
        }).bounds(margin, secondY, secondWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("CLEAR"), button -> inbox.clear())
                .bounds(margin + secondWidth + gap, secondY, secondWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("RECONNECT"), button -> {
            finder.forceReconnect();
            hosted.forceReconnect();
        }).bounds(margin + (secondWidth + gap) * 2, secondY, secondWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("CLOSE"), button -> onClose())
                .bounds(margin + (secondWidth + gap) * 3, secondY, secondWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ElbeLiaUi.background(graphics, width, height);
        IndependentFlipEngine.Status status = finder.status();
        IndependentFlipEngine.Diagnostics diagnostics = finder.diagnostics();
        HostedFlipClient.Status hostedStatus = hosted.status();
        FlipInbox.Stats stats = inbox.stats();
        // Only the exact state "LIVE" counts as live; any other state, including a null one, gets
        // the other colour and the reconnect hint.
        boolean hostedLive = "LIVE".equals(hostedStatus.state());
        // The two ARGB values are reused for every live-or-warning indicator below, so changing
        // one here alone leaves the other tiles and rows mismatched.
        int feedColor = hostedLive ? -9444439 : -734606;
        ElbeLiaUi.header(graphics, font, width, "CONTROL CENTER",
                "Right Shift opens this screen  \u2022  B opens flips  \u2022  I opens inventory",
                hostedLive ? "FEED LIVE" : "FEED " + trim(hostedStatus.state(), 12),
                ElbeLiaUi.pulse(feedColor));

        // The compact branch still calls super so the buttons draw, then returns before any wide
        // layout code.
        if (compactLayout(width, height)) {
            renderCompact(graphics, status, hostedStatus, stats, feedColor);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }

        int margin = 18;
        int gap = 10;
        int statY = 66;
        // Four tiles share the width after margins and three gaps: at width 800, (800 - 36 - 30) /
        // 4 = 183 px each.
        int statWidth = Math.max(120, (width - margin * 2 - gap * 3) / 4);
        ElbeLiaUi.stat(graphics, font, margin, statY, statWidth, "HOSTED FEED", hostedStatus.state(), feedColor);
        // The tile shows how many flips are queued against the configured capacity, but its colour
        // follows the accepted count, not the queue length.
        ElbeLiaUi.stat(graphics, font, margin + statWidth + gap, statY, statWidth, "QUEUE",
                inbox.top().size() + " / " + inbox.settings().queueSize(),
                stats.accepted() > 0 ? -9444439 : ElbeLiaUi.MUTED);
        ElbeLiaUi.stat(graphics, font, margin + (statWidth + gap) * 2, statY, statWidth, "FULL SCAN",
                status.scanMillis() + " ms", status.scanMillis() > 10_000 ? -734606 : -9444439);
        ElbeLiaUi.stat(graphics, font, margin + (statWidth + gap) * 3, statY, statWidth, "PROVIDER",
                telemetry.status().transportState(),
                "CONNECTED".equals(telemetry.status().transportState()) ? -9444439 : -734606);

        int panelY = 130;
        // Panels are at least 210 px tall even in a short window. Height 480 gives max(340, 394) =
        // 394, so panelHeight is 264.
        int panelBottom = Math.max(panelY + 210, height - 86);
        int panelHeight = panelBottom - panelY;
        // The left panel takes 53% of the width left after margins and one gap; multiplying before
        // dividing avoids losing precision. At width 800 it is 754 * 53 / 100 = 399, so rightX is
        // 427 and rightWidth 355.
        int leftWidth = Math.max(300, (width - margin * 2 - gap) * 53 / 100);
        int rightX = margin + leftWidth + gap;
        int rightWidth = width - rightX - margin;

        ElbeLiaUi.card(graphics, margin, panelY, leftWidth, panelHeight, -11082047);
        ElbeLiaUi.card(graphics, rightX, panelY, rightWidth, panelHeight, -14853030);
        ElbeLiaUi.section(graphics, font, margin + 14, panelY + 14, "ACQUISITION",
                "Official Hypixel snapshots and local diagnostics");
        ElbeLiaUi.section(graphics, font, rightX + 14, panelY + 14, "PROFIT QUEUE",
                inbox.paused() ? "Alerts paused" : "Sorted by " + inbox.sort().name().toLowerCase(Locale.ROOT));
        ElbeLiaUi.divider(graphics, margin + 14, panelY + 42, leftWidth - 28);
        ElbeLiaUi.divider(graphics, rightX + 14, panelY + 42, rightWidth - 28);

        // Diagnostic rows sit 20 px apart, starting 56 px below the panel top to clear the section
        // title and divider.
        int y = panelY + 56;
        row(graphics, margin + 14, y, "Feed state", hostedStatus.state(), feedColor);
        row(graphics, margin + 14, y + 20, "Snapshot", status.pages() + " pages  \u2022  "
                + NUMBER.format(status.auctions()) + " auctions", ElbeLiaUi.TEXT);
        row(graphics, margin + 14, y + 40, "Fast / full path", status.fastPathMillis()
                + " / " + status.scanMillis() + " ms", ElbeLiaUi.TEXT);
        row(graphics, margin + 14, y + 60, "Fresh listings", Integer.toString(status.newAuctions()), -9444439);
        row(graphics, margin + 14, y + 80, "Evaluated / found", diagnostics.evaluatedAuctions()
                + " / " + status.opportunities(), -9444439);
        row(graphics, margin + 14, y + 100, "Verified sales", status.completedSales()
                + "  \u2022  " + status.marketKeys() + " markets", ElbeLiaUi.TEXT);
        row(graphics, margin + 14, y + 120, "HTTP 200 / errors", diagnostics.httpSuccesses()
                + " / " + diagnostics.httpErrors(), diagnostics.httpErrors() > 0 ? -734606 : -9444439);
        row(graphics, margin + 14, y + 140, "Network p50 / p95", diagnostics.networkP50Millis()
                + " / " + diagnostics.networkP95Millis() + " ms",
                diagnostics.networkP95Millis() > 5_000 ? -734606 : -9444439);
        row(graphics, margin + 14, y + 160, "Local / provider", telemetry.status().state() + " / "
                + telemetry.status().transportState(), "CONNECTED".equals(telemetry.status().transportState())
                ? -9444439 : -734606);
        // -1 marks a snapshot that has not been received yet
        long sourceAge = status.lastUpdated() <= 0L ? -1L : Math.max(0L, Instant.now().toEpochMilli() - status.lastUpdated());
        // Ages below 10,000 ms count as fresh; an update 2,500 ms ago shows "2500 ms" in the live
        // colour, and the clamp to zero keeps a timestamp slightly ahead of the local clock from
        // showing a negative age.
        row(graphics, margin + 14, y + 180, "Snapshot age", sourceAge < 0L ? "warming up" : sourceAge + " ms",
                sourceAge >= 0L && sourceAge < 10_000L ? -9444439 : -734606);
        // lastError must not be null; a blank string hides the row.
        if (!status.lastError().isBlank()) {
            row(graphics, margin + 14, y + 200, "Last error", trim(status.lastError(), 42), -36475);
        }

        int queueY = panelY + 56;
        List<FlipOpportunity> values = inbox.top();
        // Each entry takes 27 px, a 23 px inset plus a 4 px gap, after 72 px for the title and
        // footer: a 264 px panel gives 192 / 27 = 7 rows, clamped to between 1 and 9.
        int rows = Math.max(1, Math.min(9, (panelHeight - 72) / 27));
        for (int i = 0; i < Math.min(rows, values.size()); i++) {
            FlipOpportunity flip = values.get(i);
            int rowY = queueY + i * 27;
            // The first entry is highlighted and its name drawn with a shadow, marking the
            // top-ranked flip.
            ElbeLiaUi.inset(graphics, rightX + 12, rowY, rightWidth - 24, 23, i == 0);
            graphics.text(font, (i + 1) + "  " + trim(flip.itemName(), 25), rightX + 22,
                    rowY + 5, ElbeLiaUi.TEXT, i == 0);
            // The profit starts at a fixed 118 px from the right edge; zero or a loss gets the
            // warning colour.
            graphics.text(font, signed(flip.netProfit()), rightX + rightWidth - 118, rowY + 5,
                    flip.netProfit() > 0L ? -9444439 : -734606, true);
        }
        // With an empty queue, a placeholder explains the wait, and its second line depends on
        // whether the hosted feed is live.
        if (values.isEmpty()) {
            ElbeLiaUi.inset(graphics, rightX + 12, queueY, rightWidth - 24, 52, false);
            graphics.text(font, "No accepted flips yet", rightX + 24, queueY + 12, ElbeLiaUi.TEXT, true);
            graphics.text(font, hostedLive ? "Waiting for the next qualifying listing"
                    : "Reconnect the hosted feed to resume", rightX + 24, queueY + 31, ElbeLiaUi.MUTED, false);
        }

        // The counters sit 22 px above the panel bottom, inside the right card.
        graphics.text(font, "Accepted " + stats.accepted() + "  \u2022  filtered " + stats.filtered()
                + "  \u2022  stale " + stats.stale(), rightX + 14, panelBottom - 22, ElbeLiaUi.LABEL, false);
        GitHubReleaseUpdater.Status update = updater.status();
        graphics.text(font, "ElbeLia " + update.currentVersion() + "  \u2022  " + update.state()
                + "  \u2022  Java Auto Buy " + (quickBuySettings.settings().autoBuyEnabled() ? "ARMED" : "off"), margin, height - 73,
                ElbeLiaUi.LABEL, false);
        graphics.text(font, "Use the buttons below to navigate; no command memorization needed",
                margin, height - 62, ElbeLiaUi.MUTED, false);
        // super runs last so the buttons draw over the cards and text.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * The body card runs from y 80 to 58 px above the bottom edge and is at least 82 px tall; the
     * best-opportunity row appears only when the body is at least 118 px tall, that is, when the
     * screen height is at least 256.
     */
    private void renderCompact(GuiGraphicsExtractor graphics, IndependentFlipEngine.Status status,
                               HostedFlipClient.Status hostedStatus, FlipInbox.Stats stats, int feedColor) {
        int x = 12;
        int y = 80;
        int bodyBottom = height - 58;
        int bodyHeight = Math.max(82, bodyBottom - y);
        ElbeLiaUi.card(graphics, x, y, width - x * 2, bodyHeight, -11082047);
        int textX = x + 12;
        // Values start at the screen midpoint, but never less than 108 px right of the labels.
        int valueX = Math.max(textX + 108, width / 2);
        compactRow(graphics, textX, valueX, y + 14, "Hosted feed", hostedStatus.state(), feedColor);
        compactRow(graphics, textX, valueX, y + 32, "Flip queue",
                inbox.top().size() + " / " + inbox.settings().queueSize(),
                inbox.top().isEmpty() ? ElbeLiaUi.MUTED : -9444439);
        compactRow(graphics, textX, valueX, y + 50, "Snapshot scan", status.scanMillis() + " ms",
                status.scanMillis() > 10_000 ? -734606 : -9444439);
        compactRow(graphics, textX, valueX, y + 68, "Accepted / filtered",
                stats.accepted() + " / " + stats.filtered(), ElbeLiaUi.TEXT);
        if (bodyHeight >= 118) {
            List<FlipOpportunity> values = inbox.top();
            String next = values.isEmpty() ? "Waiting for a qualifying flip"
                    : trim(values.getFirst().itemName(), 24) + "  " + signed(values.getFirst().netProfit());
            compactRow(graphics, textX, valueX, y + 92, "Best opportunity", next,
                    values.isEmpty() ? ElbeLiaUi.MUTED : -9444439);
        }
    }

    private void compactRow(GuiGraphicsExtractor graphics, int x, int valueX, int y,
                            String label, String value, int color) {
        graphics.text(font, label, x, y, ElbeLiaUi.LABEL, false);
        // Truncation assumes about 6 px per character, with at least 12 kept: at width 400 with
        // valueX 200, (400 - 200 - 18) / 6 = 30 characters.
        graphics.text(font, trim(value, Math.max(12, (width - valueX - 18) / 6)), valueX, y, color, false);
    }


    static boolean compactLayout(int width, int height) {
        // The wide layout needs at least 600 by 480, the height its panel rows fill. Either
        // dimension below that switches to compact.
        return width < 600 || height < 480;
    }
    private void row(GuiGraphicsExtractor graphics, int x, int y, String label, String value, int color) {
        graphics.text(font, label, x, y, ElbeLiaUi.LABEL, false);
        // Values sit 142 px right of the label and are cut at 52 characters.
        graphics.text(font, trim(value, 52), x + 142, y, color, false);
    }

    private static String signed(long value) {
        return (value >= 0 ? "+" : "") + NUMBER.format(value);
    }

    private static String trim(String value, int max) {
        // The ellipsis counts toward max, so a 14-character string with max 12 keeps 11 characters
        // plus the ellipsis; a null value throws NullPointerException.
        return value.length() <= max ? value : value.substring(0, max - 1) + "\u2026";
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // I opens the inventory screen, as the INVENTORY (I) button does.
        if (event.key() == GLFW.GLFW_KEY_I) {
            minecraft.setScreen(new ElbeLiaInventoryScreen(this, telemetry));
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to whichever screen opened the dashboard, not to any child screen opened from
        // it.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening the dashboard does not pause the game.
        return false;
    }
}
