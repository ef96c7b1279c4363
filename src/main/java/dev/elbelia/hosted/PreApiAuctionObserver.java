/*
 * Connects client chat and screen events to a PreApiReporter. Every game message goes to
 * NoKeyAuctionIdentifierProbe for identifiers, and a "BIN Auction started" message releases the
 * stored own-listing hint. Container screens whose title contains "auction" get a per-screen tick
 * hook that scans the server-side slots at most every 250 ms. Each stack is probed for
 * identifiers, and on own-auction screens it is also parsed into a pending hint. The hint must be
 * captured by a scan before the confirmation message arrives and is reported only within 30 s.
 * Counters and the last-seen strings are static and are read together through status().
 */
package dev.elbelia.hosted;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Observes auction screens and chat messages for auction identifiers and own-listing hints. */
public final class PreApiAuctionObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-no-key-auction-probe");
    /**
     * A hint whose age is more than 30,000 ms at confirmation is discarded.
     */
    private static final long OWN_HINT_TTL_MS = 30_000L;
    /**
     * Holds only the newest hint. Each parse overwrites it, and confirmation takes it with
     * getAndSet(null), so a hint is reported at most once.
     */
    private static final AtomicReference<PendingOwnHint> pendingOwnHint = new AtomicReference<>();
    private static final AtomicLong screens = new AtomicLong();
    private static final AtomicLong slotScans = new AtomicLong();
    private static final AtomicLong hints = new AtomicLong();
    private static final AtomicLong noKeyIdentifiers = new AtomicLong();
    private static volatile String lastScreen = "none";
    private static volatile String lastIdentifierSource = "none";

    private PreApiAuctionObserver() {
    }

    public static void register(PreApiReporter reporter) {
        // Runs for every game message, including overlay ones. Identifier detection and the
        // confirmation check are independent, so one message can trigger both.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            NoKeyAuctionIdentifierProbe.fromComponent(message)
                    .ifPresent(observation -> recordIdentifier(reporter, observation));
            if (isBinListingConfirmation(message.getString())) {
                reportConfirmedOwnHint(reporter);
            }
        });

        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Only the broad isAuctionScreen test gates scanning; isAuctionBrowser plays no part
            // here.
            if (!(screen instanceof ContainerScreen container)
                    || !isAuctionScreen(container.getTitle().getString())) {
                return;
            }
            String title = container.getTitle().getString();
            screens.incrementAndGet();
            lastScreen = title;
            boolean own = isOwnAuctionScreen(title);
            // The seller name and UUID are fixed once at init. On other screens the UUID stays
            // null, which makes shouldCaptureOwnHint false for every slot.
            String ownName = own ? client.getUser().getName() : "";
            String ownUuid = own ? client.getUser().getProfileId().toString() : null;
            // A one-element array lets the tick lambda update its next scan time, and each screen
            // gets its own.
            long[] nextScan = {0L};
            ScreenEvents.afterTick(screen).register(current -> {
                long now = System.nanoTime();
                if (now < nextScan[0]) {
                    return;
                }
                // Scan at most every 250 ms; the last 36 slots are the player inventory.
                nextScan[0] = now + 250_000_000L;
                // For example, a six-row chest menu has 90 slots, giving 54 scanned. Math.max
                // keeps menus smaller than 36 slots at zero, and slotScans counts slots, whether
                // empty or not.
                int serverSlots = Math.max(0, container.getMenu().slots.size() - 36);
                slotScans.addAndGet(serverSlots);
                for (int slot = 0; slot < serverSlots; slot++) {
                    observe(container.getMenu().getSlot(slot).getItem(), ownName, ownUuid, own, reporter);
                }
            });
        });
    }

    static boolean isAuctionBrowser(String title) {
        String value = title == null ? "" : title.toLowerCase(Locale.ROOT);
        // "auction house" must be the whole title, while the browser phrases may appear anywhere
        // in it.
        return value.contains("auction browser") || value.contains("auctions browser") || value.equals("auction house");
    }

    static boolean isAuctionScreen(String title) {
        String value = title == null ? "" : title.toLowerCase(Locale.ROOT);
        // Any title containing the word passes, own-auction screens included.
        return value.contains("auction");
    }

    static boolean isOwnAuctionScreen(String title) {
        String value = title == null ? "" : title.toLowerCase(Locale.ROOT);
        return value.contains("manage auction")
                || value.contains("your auction")
                || value.contains("create auction")
                || value.contains("create bin")
                || value.contains("confirm auction");
    }

    static boolean isBinListingConfirmation(String message) {
        return PreApiLoreParser.stripFormatting(message).strip().startsWith("BIN Auction started");
    }

    private static void reportConfirmedOwnHint(PreApiReporter reporter) {
        PendingOwnHint pending = pendingOwnHint.getAndSet(null);
        // The hint is cleared even when expired. For example, if it was captured at t and
        // confirmed at t+31,000 ms, 31,000 > 30,000, so nothing is reported.
        if (pending == null || System.currentTimeMillis() - pending.capturedAt() > OWN_HINT_TTL_MS) {
            return;
        }
        reporter.report(pending.hint(), pending.sellerUuid());
    }

    private static void observe(
            ItemStack stack,
            String defaultSeller,
            String sellerUuid,
            boolean own,
            PreApiReporter reporter
    ) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Identifier probing runs on every stack of every auction screen; only the lore branch
        // below is limited to own screens.
        NoKeyAuctionIdentifierProbe.fromStack(stack)
                .ifPresent(observation -> recordIdentifier(reporter, observation));
        if (!shouldCaptureOwnHint(own, sellerUuid)) {
            return;
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        // Lore is flattened to plain strings, and PreApiLoreParser strips the formatting codes.
        lore.lines().forEach(line -> lines.add(line.getString()));
        PreApiLoreParser.parse(stack.getHoverName().getString(), lines, defaultSeller).ifPresent(hint -> {
            hints.incrementAndGet();
            // Every 250 ms scan overwrites this, so the last matching slot in slot order holds the
            // pending hint.
            pendingOwnHint.set(new PendingOwnHint(hint, sellerUuid, System.currentTimeMillis()));
        });
    }

    static boolean shouldCaptureOwnHint(boolean own, String sellerUuid) {
        return own
                && sellerUuid != null
                && sellerUuid.replace("-", "").matches("(?i)[0-9a-f]{32}");
    }

    private static void recordIdentifier(
            PreApiReporter reporter,
            NoKeyAuctionIdentifierProbe.Observation observation
    ) {
        noKeyIdentifiers.incrementAndGet();
        lastIdentifierSource = observation.source();
        reporter.reportObservedAuction(observation.auctionId(), observation.source());
        // Only the source is logged, not the identifier itself.
        LOGGER.info("Hypixel supplied a candidate no-key auction identifier via {}", observation.source());
    }

    public static Status status() {
        return new Status(
                screens.get(),
                slotScans.get(),
                hints.get(),
                noKeyIdentifiers.get(),
                lastScreen,
                lastIdentifierSource
        );
    }

    public record Status(
            long screens,
            long slotScans,
            long hints,
            long noKeyIdentifiers,
            String lastScreen,
            String lastIdentifierSource
    ) {
    }

    private record PendingOwnHint(PreApiLoreParser.Hint hint, String sellerUuid, long capturedAt) {
    }
}
