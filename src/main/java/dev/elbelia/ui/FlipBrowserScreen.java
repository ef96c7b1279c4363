/*
 * A Minecraft screen that lists the top of the flip inbox and rebuilds itself whenever that top
 * changes. init snapshots up to ROWS flips into shown and builds one OPEN and one X button for
 * each. extractRenderState compares the live queue with that snapshot every frame and re-runs init
 * when they differ, so rows and buttons stay paired. Actions that change the inbox open a fresh
 * instance with the same parent, so CLOSE keeps returning to the original screen.
 */
package dev.elbelia.ui;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipSettingsManager;
import dev.elbelia.hosted.HostedFlipClient;
import dev.elbelia.independent.IndependentFlipEngine;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * The live flip queue, best first: OPEN runs /viewauction for a flip, X dismisses it. PAUSE stops
 * new flips, FILTERS edits them. Closing returns to the screen it was opened from.
 */
public final class FlipBrowserScreen extends Screen {
    /**
     * Caps both the rows drawn and the OPEN/X button pairs. 8 rows at 24 px end at y 284, above
     * the bottom buttons on screens taller than about 318 px.
     */
    private static final int ROWS = 8;
    private static final DecimalFormat COINS = new DecimalFormat("#,###");
    private final Screen parent;
    private final FlipInbox inbox;
    private final IndependentFlipEngine flips;
    private final HostedFlipClient hosted;
    private final FlipSettingsManager settingsManager;
    private final QuickBuySettingsManager quickBuySettings;
    /**
     * The snapshot the buttons were built for. The frame check compares against it with
     * List.equals.
     */
    private List<FlipOpportunity> shown = List.of();

    public FlipBrowserScreen(Screen parent, FlipInbox inbox, IndependentFlipEngine flips, HostedFlipClient hosted,
                             FlipSettingsManager settingsManager, QuickBuySettingsManager quickBuySettings) {
        super(Component.literal("ElbeLia Flips"));
        this.parent = parent;
        this.inbox = inbox;
        this.flips = flips;
        this.hosted = hosted;
        this.settingsManager = settingsManager;
        this.quickBuySettings = quickBuySettings;
    }

    @Override
    protected void init() {
        // Runs on every rebuild, so markDisplayed is reported again each time the queue's top
        // changes while the screen is open.
        shown = inbox.top().stream().limit(ROWS).toList();
        // The best flip is on screen now, which is what the engine's delivery latency measures.
        if (!shown.isEmpty()) flips.markDisplayed(shown.getFirst().receivedAt());
        for (int i = 0; i < shown.size(); i++) {
            FlipOpportunity flip = shown.get(i);
            int y = 96 + i * 24;
            // Each lambda captures its own flip, so a button acts on the flip it was built for
            // even if the queue moves before the next rebuild.
            addRenderableWidget(Button.builder(Component.literal("OPEN " + (i + 1)), button -> {
                // Without a connection nothing is sent, but the screen still closes to the game
                // rather than to the parent.
                if (minecraft.getConnection() != null) minecraft.getConnection().sendCommand("viewauction " + flip.auctionId());
                minecraft.setScreen(null);
            }).bounds(width - 130, y, 60, 20).build());
            addRenderableWidget(Button.builder(Component.literal("X " + (i + 1)), button -> {
                // After the dismissal a new screen is opened with the same parent, so the rows are
                // rebuilt from the updated queue.
                inbox.dismiss(flip.auctionId());
                minecraft.setScreen(new FlipBrowserScreen(parent, inbox, flips, hosted, settingsManager, quickBuySettings));
            }).bounds(width - 66, y, 48, 20).build());
        }
        int bottom = height - 34;
        // The label is fixed when the button is built, so toggling opens a new screen to swap
        // PAUSE and RESUME.
        addRenderableWidget(Button.builder(Component.literal(inbox.paused() ? "RESUME" : "PAUSE"), button -> {
            inbox.togglePaused();
            minecraft.setScreen(new FlipBrowserScreen(parent, inbox, flips, hosted, settingsManager, quickBuySettings));
        }).bounds(18, bottom, 100, 22).build());
        // This screen is the filter screen's parent, so closing it comes back here and init runs
        // again with the refiltered queue.
        addRenderableWidget(Button.builder(Component.literal("FILTERS"),
                button -> minecraft.setScreen(new FlipFilterScreen(this, inbox, settingsManager))).bounds(124, bottom, 100, 22).build());
        addRenderableWidget(Button.builder(Component.literal("CLOSE"), button -> onClose()).bounds(width - 118, bottom, 100, 22).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The queue changes while the screen is open; its rows and their buttons follow it.
        List<FlipOpportunity> queue = inbox.top();
        // Only the first ROWS entries are compared, so changes further down the queue cause no
        // rebuild. init(width, height) rebuilds both shown and the buttons.
        if (!queue.stream().limit(ROWS).toList().equals(shown)) init(width, height);
        ElbeLiaUi.background(graphics, width, height);
        // The badge reads FEED LIVE when the hosted client reports "LIVE". Otherwise it reads
        // LOCAL with the local engine's state, and the pulsing colour follows the same test.
        HostedFlipClient.Status feed = hosted.status();
        ElbeLiaUi.header(graphics, font, width, "LIVE FLIPS", "B closes  \u2022  OPEN runs /viewauction  \u2022  X dismisses",
                "LIVE".equals(feed.state()) ? "FEED LIVE" : "LOCAL " + flips.status().state(),
                ElbeLiaUi.pulse("LIVE".equals(feed.state()) ? -9444439 : -734606));
        // Shows the full queue length against the configured queue size, though only ROWS of them
        // are listed.
        ElbeLiaUi.section(graphics, font, 18, 56, "QUEUE " + queue.size() + " / " + inbox.settings().queueSize(),
                (inbox.paused() ? "Alerts paused" : "Sorted by " + inbox.sort().name().toLowerCase(Locale.ROOT))
                        + "  \u2022  quick buy " + (quickBuySettings.settings().enabled() ? "ON" : "off")
                        + "  \u2022  Java Auto Buy " + (quickBuySettings.settings().autoBuyEnabled() ? "ARMED" : "off"));
        ElbeLiaUi.divider(graphics, 18, 86, width - 36);
        if (shown.isEmpty()) {
            graphics.text(font, "No flips in the queue yet; accepted flips appear here.", 18, 100, ElbeLiaUi.MUTED, false);
        }
        for (int i = 0; i < shown.size(); i++) {
            FlipOpportunity flip = shown.get(i);
            int y = 96 + i * 24;
            ElbeLiaUi.inset(graphics, 18, y, width - 156, 20, i == 0);
            // The row colour depends only on whether net profit is above zero. ROI and sell hours
            // are printed with one decimal under Locale.ROOT.
            graphics.text(font, (i + 1) + "  " + flip.itemName() + "  +" + COINS.format(flip.netProfit())
                    + String.format(Locale.ROOT, "  %.1f%%  buy %s  conf/risk %d/%d  ~%.1fh", flip.roiPercent(),
                    COINS.format(flip.purchasePrice()), flip.confidencePercent(), flip.riskPercent(), flip.estimatedSellHours()),
                    24, y + 6, flip.netProfit() > 0L ? -9444439 : -734606, false);
        }
        // Called last, so the buttons are drawn over the rows and insets.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // The screen it was opened from is restored. A null parent closes to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // False, so opening this screen does not pause a single-player game.
        return false;
    }
}
