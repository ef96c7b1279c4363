/*
 * Holds the chat-alert preferences as an immutable record and renders one flip into a clickable
 * chat component from them. ChatFlipSettingsManager loads and saves it, and validated is the step
 * every loaded or edited value passes through.
 */
package dev.elbelia.ui;

import dev.elbelia.flips.FlipOpportunity;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import java.text.DecimalFormat;
import java.util.Locale;

/** How an accepted flip is posted in chat: on or off, compact or detailed, and which extras it shows. */
public record ChatFlipSettings(int version, boolean enabled, Mode mode, boolean fees, boolean evidence, boolean sellTime,
                               boolean auctionId, boolean category, boolean rarity) {
    /**
     * validated stamps this on every value, so settings read with another version number are
     * rewritten with this one on their next save.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * Groups thousands with the default locale's separator and no decimals, so 1234567 becomes
     * "1,234,567".
     */
    private static final DecimalFormat COINS = new DecimalFormat("#,###");

    public enum Mode { COMPACT, DETAILED }

    public static ChatFlipSettings defaults() {
        // Out of the box alerts are on and compact, and sell time is the only extra shown.
        return new ChatFlipSettings(CURRENT_VERSION, true, Mode.COMPACT, false, false, true, false, false, false);
    }

    public ChatFlipSettings validated() {
        // Only mode is repaired: a null mode becomes COMPACT. The booleans are kept as given.
        return new ChatFlipSettings(CURRENT_VERSION, enabled, mode == null ? Mode.COMPACT : mode, fees, evidence, sellTime,
                auctionId, category, rarity);
    }

    /**
     * The alert line: item, net profit and ROI, the buy price; detailed adds the target and
     * confidence/risk. The extras follow, then a [VIEW] part whose click runs /viewauction.
     */
    public Component alert(FlipOpportunity flip) {
        // A flip with net profit 1234567, ROI 12.345 and price 9000000 starts as "+1,234,567
        // (12.3%) • buy 9,000,000" after the item name. Locale.ROOT keeps the decimal point a '.'.
        StringBuilder line = new StringBuilder("§b[ElbeLia] §f").append(flip.itemName())
                .append(" §a+").append(COINS.format(flip.netProfit()))
                .append(String.format(Locale.ROOT, " §7(%.1f%%) §8• §7buy %s", flip.roiPercent(), COINS.format(flip.purchasePrice())));
        if (mode == Mode.DETAILED) {
            line.append(" §8• §7target ").append(COINS.format(flip.targetPrice()))
                    .append(" §8• §7conf/risk ").append(flip.confidencePercent()).append('/').append(flip.riskPercent()).append('%');
        }
        if (fees) line.append(" §8• §7tax ").append(COINS.format(flip.estimatedFees()));
        if (evidence) line.append(" §8• §7").append(flip.valuationSource()).append(" n=").append(flip.soldSamples())
                .append(" live=").append(flip.activeComparables());
        if (sellTime) line.append(String.format(Locale.ROOT, " §8• §7~%.1fh", flip.estimatedSellHours()));
        // A blank category or rarity adds nothing, so no empty separator appears.
        if (category && !flip.category().isBlank()) line.append(" §8• §7").append(flip.category().toUpperCase(Locale.ROOT));
        if (rarity && !flip.rarity().isBlank()) line.append(" §8• §7").append(flip.rarity());
        if (auctionId) line.append(" §8• §7").append(flip.auctionId());
        // The trailing space separates the text from the [VIEW] part that follows.
        MutableComponent alert = Component.literal(line.append(' ').toString());
        // Only the [VIEW] part carries the click event. The rest of the line is plain text.
        return alert.append(Component.literal("§e[VIEW]").withStyle(Style.EMPTY.withClickEvent(
                new ClickEvent.RunCommand("/viewauction " + flip.auctionId()))));
    }
}
