/*
 * Tests four things: the quick-buy flow state machine, how the overlay matches a buy button's lore
 * price to an accepted flip, the text and click action of chat flip alerts, and that quick-buy and
 * chat settings survive a reload from their JSON files. Flips come from the shared flip helper,
 * whose buy price shows as 1,000,000 here.
 */
package dev.elbelia.ui;

import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipRankingSettings;
import dev.elbelia.flips.FlipSettings;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static dev.elbelia.flips.Flips.flip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuickBuyAndChatAlertTest {
    @TempDir
    Path dir;

    @Test
    void buyThenConfirmOnceRefusingAStrayConfirmAndTimingOut() {
        QuickBuySession session = new QuickBuySession();
        assertFalse(session.confirm(0L), "a confirm screen the flow did not open");
        assertTrue(session.buy(0L));
        assertFalse(session.buy(1_000L), "the buy control is clicked once");
        assertTrue(session.confirm(2_000L));
        session.tick(2_000L + QuickBuySession.TIMEOUT_MILLIS + 1L);
        // The first count rises with each accepted buy: 1 here, and 3 after two more below. The
        // second stays 1 because no later confirm succeeds.
        assertEquals(new QuickBuySession.Snapshot("IDLE", 1, 1, 1, 0), session.snapshot());
        assertTrue(session.buy(20_000L));
        // At TIMEOUT_MILLIS plus one after the unconfirmed buy, the wait is stale, so this buy is
        // accepted instead of refused.
        assertTrue(session.buy(20_000L + QuickBuySession.TIMEOUT_MILLIS + 1L), "a stale wait times out and a new buy starts");
        session.finish();
        assertEquals(new QuickBuySession.Snapshot("IDLE", 3, 1, 2, 0), session.snapshot());
    }

    @Test
    void onlyAnAcceptedFlipAtItsPriceOrLessValidatesTheBuyControl() {
        FlipInbox inbox = new FlipInbox(FlipSettings.defaults(), FlipRankingSettings.balanced());
        // The buy price matched below is 1,000,000, not this 500,000, as the refusal at 1,000,001
        // shows.
        inbox.offer(flip("a1", "Juju Shortbow", 500_000L));
        ItemStack buy = new ItemStack(new Item(Identifier.fromNamespaceAndPath("minecraft", "gold_nugget")), Component.literal("Buy Item Right Now"), 1);
        // The price is read from a lore line that carries colour codes and thousands separators.
        buy.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("§7Price: §61,000,000 coins")), List.of()));
        assertEquals(1_000_000L, QuickBuyOverlay.price(buy));
        // Item names match regardless of case; a higher price, another item or a zero price finds
        // no flip.
        assertEquals("a1", QuickBuyOverlay.acceptedFlip(inbox, "juju shortbow", 1_000_000L).orElseThrow().auctionId());
        assertTrue(QuickBuyOverlay.acceptedFlip(inbox, "Juju Shortbow", 1_000_001L).isEmpty());
        assertTrue(QuickBuyOverlay.acceptedFlip(inbox, "Hyperion", 1_000L).isEmpty());
        assertTrue(QuickBuyOverlay.acceptedFlip(inbox, "Juju Shortbow", 0L).isEmpty());
    }

    @Test
    void chatAlertShapesFollowTheSettingsAndLinkTheAuction() {
        FlipOpportunity flip = flip("7c1f5e2a9b8d4c3e8f0a1b2c3d4e5f60", "Juju Shortbow", 1_486_988L);
        ChatFlipSettings compact = new ChatFlipSettings(1, true, ChatFlipSettings.Mode.COMPACT, false, false, false, false, false, false);
        assertEquals("§b[ElbeLia] §fJuju Shortbow §a+1,486,988 §7(20.0%) §8• §7buy 1,000,000 §e[VIEW]", compact.alert(flip).getString());
        // The last flat component is the [VIEW] tag, whose click runs /viewauction with the full
        // auction id.
        ClickEvent click = compact.alert(flip).toFlatList().getLast().getStyle().getClickEvent();
        assertEquals(new ClickEvent.RunCommand("/viewauction 7c1f5e2a9b8d4c3e8f0a1b2c3d4e5f60"), click);

        ChatFlipSettings everything = new ChatFlipSettings(1, true, ChatFlipSettings.Mode.DETAILED, true, true, true, true, true, true);
        String line = everything.alert(flip).getString();
        // With DETAILED and every flag on, each of these pieces appears, ending with the first
        // eight characters of the auction id.
        for (String part : List.of("target 2,506,988", "conf/risk 75/30%", "tax 20,000", "SOLD_EXACT n=12 live=3", "~6.0h", "WEAPON", "EPIC", "7c1f5e2a")) {
            assertTrue(line.contains(part), part + " in " + line);
        }
    }

    @Test
    void quickBuyAndChatSettingsRoundTrip() {
        // Each manager reads and writes one file in the per-test temp directory; with no file it
        // starts at defaults.
        QuickBuySettingsManager quickBuy = new QuickBuySettingsManager(dir.resolve("quick-buy.json"));
        assertEquals(QuickBuySettings.defaults(), quickBuy.settings());
        quickBuy.setEnabled(true);
        assertTrue(quickBuy.toggleAutoBuy().autoBuyEnabled());
        // A second manager on the same file sees both changes, so the setters persist without a
        // separate save call.
        assertEquals(new QuickBuySettings(1, true, true), new QuickBuySettingsManager(dir.resolve("quick-buy.json")).settings());
        assertTrue(new JavaAutoBuyCoordinator(quickBuy).enabled());

        ChatFlipSettingsManager chat = new ChatFlipSettingsManager(dir.resolve("chat-alerts.json"));
        chat.setMode(ChatFlipSettings.Mode.DETAILED);
        chat.setRarity(true);
        chat.setSellTime(false);
        assertEquals(new ChatFlipSettings(1, true, ChatFlipSettings.Mode.DETAILED, false, false, false, false, false, true),
                new ChatFlipSettingsManager(dir.resolve("chat-alerts.json")).settings());
    }
}
