package dev.elbelia.ui;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipPurchaseTracker;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Quick buy on Hypixel's auction screens. With the overlay or Java Auto Buy on, a "BIN Auction
 * View" whose item and price match an accepted flip gets its "Buy Item Right Now" control (slot 31)
 * clicked, and the "Confirm Purchase" screen that follows gets its "Confirm" control (slot 11)
 * clicked when its cost is the flip's price or less. Nothing else is ever clicked.
 */
public final class QuickBuyOverlay {
    /**
     * Chest-menu slot indexes for the shown item, the buy control and the confirm control.
     */
    static final int ITEM_SLOT = 13;
    static final int BUY_SLOT = 31;
    static final int CONFIRM_SLOT = 11;
    /**
     * Matches e.g. "Price: 1,250,000 coins" and captures "1,250,000", ignoring case.
     */
    private static final Pattern COINS = Pattern.compile("(?i)(?:price|cost|buy it now)\\s*:\\s*([0-9][0-9,]*)\\s*coins");
    private static final QuickBuySession SESSION = new QuickBuySession();
    /**
     * The flip whose buy control was last clicked. It is never cleared, so a confirm is still
     * bounded by its price and by the session state.
     */
    private static volatile FlipOpportunity buying;

    private QuickBuyOverlay() {}

    public static QuickBuySession.Snapshot sessionStatus() {
        return SESSION.snapshot();
    }

    public static void register(QuickBuySettingsManager settings, FlipInbox inbox, FlipPurchaseTracker purchases) {
        // Any settled purchase returns the session to IDLE, ready for the next buy.
        purchases.addListener(outcome -> SESSION.finish());
        // Ticked every client tick, so a stale wait times out even with no container screen open.
        ClientTickEvents.END_CLIENT_TICK.register(client -> SESSION.tick(System.currentTimeMillis()));
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof ContainerScreen container)) return;
            // Items may arrive after the screen opens, so every tick looks again; the session
            // makes sure each control is clicked once.
            ScreenEvents.afterTick(screen).register(current -> {
                // Settings are read each tick, so turning both switches off stops clicks on an
                // already open screen.
                if (settings.settings().enabled() || settings.settings().autoBuyEnabled()) {
                    handle(client, container, inbox, purchases);
                }
            });
        });
    }

    private static void handle(Minecraft client, ContainerScreen screen, FlipInbox inbox, FlipPurchaseTracker purchases) {
        ChestMenu menu = screen.getMenu();
        // Slots 11, 13 and 31 must all exist, so smaller menus are skipped.
        if (menu.slots.size() <= BUY_SLOT) return;
        String title = plain(screen.getTitle()).toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        if (title.contains("bin auction view")) {
            ItemStack buy = menu.getSlot(BUY_SLOT).getItem();
            if (!plain(buy.getHoverName()).equalsIgnoreCase("Buy Item Right Now")) return;
            Optional<FlipOpportunity> flip = acceptedFlip(inbox, plain(menu.getSlot(ITEM_SLOT).getItem().getHoverName()), price(buy));
            // The session is asked last, so a view with no matching flip never moves it to
            // WAITING_CONFIRM.
            if (flip.isEmpty() || !SESSION.buy(now)) return;
            buying = flip.get();
            // Recorded before the click, so the chat result can be settled against this flip.
            purchases.opened(flip.get());
            click(client, menu, BUY_SLOT);
        } else if (title.contains("confirm purchase")) {
            ItemStack confirm = menu.getSlot(CONFIRM_SLOT).getItem();
            FlipOpportunity flip = buying;
            long cost = price(confirm);
            // Needs a bought flip, the exact "Confirm" label, a positive cost and a session
            // waiting for confirm. With a price of 1,000,000, a cost of 1,000,001 is refused.
            if (flip == null || !plain(confirm.getHoverName()).equalsIgnoreCase("Confirm")
                    || cost <= 0L || cost > flip.purchasePrice() || !SESSION.confirm(now)) return;
            click(client, menu, CONFIRM_SLOT);
        }
    }

    /** The newest accepted flip of that item whose buy price is at least the price shown. */
    static Optional<FlipOpportunity> acceptedFlip(FlipInbox inbox, String itemName, long price) {
        // A control with no price line gives 0, which never matches.
        if (price <= 0L) return Optional.empty();
        // history() lists newest first, so findFirst picks the newest match. A price equal to
        // purchasePrice passes.
        return inbox.history().stream()
                .filter(flip -> flip.itemName().equalsIgnoreCase(itemName) && price <= flip.purchasePrice())
                .findFirst();
    }

    /** The coins named on a control's "Price:" or "Cost:" lore line; 0 when there is none. */
    static long price(ItemStack control) {
        ItemLore lore = control.get(DataComponents.LORE);
        if (lore == null) return 0L;
        for (Component line : lore.lines()) {
            Matcher matcher = COINS.matcher(plain(line));
            // Only the first matching line counts: "Cost: 1,250,000 coins" gives 1250000.
            if (matcher.find()) return Long.parseLong(matcher.group(1).replace(",", ""));
        }
        return 0L;
    }

    private static String plain(Component text) {
        // Drops each section sign and the character after it, so colour codes don't break name or
        // price matching.
        return text.getString().replaceAll("§.", "").strip();
    }

    private static void click(Minecraft client, ChestMenu menu, int slot) {
        // Button 0 with PICKUP is a plain left click on the slot.
        client.gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.PICKUP, client.player);
    }
}
