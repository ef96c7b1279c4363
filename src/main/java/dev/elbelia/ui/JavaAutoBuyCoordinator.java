package dev.elbelia.ui;

import dev.elbelia.flips.FlipOpportunity;
import net.minecraft.client.Minecraft;

/**
 * Java Auto Buy: while armed, each accepted flip is opened with /viewauction, at most one every
 * three seconds, and the quick-buy overlay then clicks only its validated buy and confirm controls.
 */
public final class JavaAutoBuyCoordinator {
    private static final long SPACING_MILLIS = 3_000L;
    private final QuickBuySettingsManager settings;
    private long lastOpenedAt;

    public JavaAutoBuyCoordinator(QuickBuySettingsManager settings) {
        this.settings = settings;
    }

    public boolean enabled() {
        return settings.settings().autoBuyEnabled();
    }

    /** An accepted flip, from any thread; the command is sent on the client thread. */
    public synchronized void accept(FlipOpportunity flip) {
        long now = System.currentTimeMillis();
        // A flip within three seconds of the last open is dropped, not queued; lastOpenedAt moves
        // only when an open is scheduled.
        if (!enabled() || now - lastOpenedAt < SPACING_MILLIS) return;
        lastOpenedAt = now;
        Minecraft client = Minecraft.getInstance();
        // Sent on the client thread. With no connection the open is dropped, but the spacing still
        // counts it.
        client.execute(() -> {
            if (client.getConnection() != null) client.getConnection().sendCommand("viewauction " + flip.auctionId());
        });
    }
}
