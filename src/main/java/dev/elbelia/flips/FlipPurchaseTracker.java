/*
 * Matches game chat lines to flips the player may have bought and reports each result to
 * listeners. track keeps up to 50 recent flips, newest first; opened also marks one as the current
 * /viewauction target for two minutes. observeChat strips colour codes, resolves the line under
 * the lock, and then calls listeners outside the lock, in the order they were added.
 */
package dev.elbelia.flips;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Follows accepted flips to their result in chat. Hypixel names the item in a purchase
 * confirmation, so that line settles the newest tracked flip of that item. A refusal names nothing,
 * so it settles the flip the player last opened with /viewauction.
 */
public final class FlipPurchaseTracker {
    private static final int TRACKED = 50;
    /**
     * 120,000 ms is two minutes after the last /viewauction, after which a refusal line settles
     * nothing.
     */
    private static final long OPEN_WINDOW_MILLIS = 120_000L;
    private static final DecimalFormat COINS = new DecimalFormat("#,###");
    /** "You purchased Juju Shortbow for 8,000,000 coins!" */
    private static final Pattern PURCHASED = Pattern.compile("^You purchased (.+?) for ([\\d,]+) coins!?$");

    public enum State { BOUGHT_SUCCESSFULLY, AUCTION_GONE, NOT_ENOUGH_COINS, CANCELLED }

    /** What one flip came to; the fields are those LocalTelemetryProvider.observeOutcome records. */
    public record Outcome(State state, String auctionId, String itemName, long paid, long expectedProfit,
                          long resolvedAt, String message) {}

    /**
     * A copy-on-write list, so a listener can be added while observeChat is iterating.
     */
    private final List<Consumer<Outcome>> listeners = new CopyOnWriteArrayList<>();
    private final Deque<FlipOpportunity> tracked = new ArrayDeque<>();
    /**
     * Both fields are read and written only under the lock; opened is null when no flip is
     * pending.
     */
    private FlipOpportunity opened;
    private long openedAt;

    public void addListener(Consumer<Outcome> listener) {
        listeners.add(listener);
    }

    /** An accepted flip that the player may buy. */
    public synchronized void track(FlipOpportunity flip) {
        // Duplicates are not checked for: opening an already tracked flip puts a second entry in
        // front of the first.
        tracked.addFirst(flip);
        while (tracked.size() > TRACKED) tracked.removeLast();
    }

    /** The player opened this flip with /viewauction. */
    public synchronized void opened(FlipOpportunity flip) {
        track(flip);
        opened = flip;
        openedAt = System.currentTimeMillis();
    }

    /** One game message, as plain text. */
    public void observeChat(String line) {
        // "§." strips colour codes, so "§aYou purchased" becomes "You purchased" before matching.
        Outcome outcome = resolve(line == null ? "" : line.replaceAll("§.", "").strip());
        // Listeners run on the caller's thread and outside the lock, so a slow listener never
        // blocks track.
        if (outcome != null) listeners.forEach(listener -> listener.accept(outcome));
    }

    private synchronized Outcome resolve(String line) {
        long now = System.currentTimeMillis();
        Matcher purchased = PURCHASED.matcher(line);
        if (purchased.matches()) {
            String item = purchased.group(1);
            // "8,000,000" becomes 8000000; the pattern only lets digits and commas through.
            long paid = Long.parseLong(purchased.group(2).replace(",", ""));
            // Picks the newest tracked flip with that name, ignoring case. An untracked purchase
            // returns null and notifies nobody.
            FlipOpportunity flip = tracked.stream().filter(candidate -> candidate.itemName().equalsIgnoreCase(item)).findFirst().orElse(null);
            if (flip == null) return null;
            forget(flip);
            // The profit is corrected by the price difference. With a net of 1,000,000, a planned
            // price of 8,000,000 and 8,200,000 paid, the result is 800,000.
            long profit = flip.netProfit() + flip.purchasePrice() - paid;
            return new Outcome(State.BOUGHT_SUCCESSFULLY, flip.auctionId(), flip.itemName(), paid, profit, now,
                    "Bought " + flip.itemName() + " for " + COINS.format(paid) + " coins; expected profit " + COINS.format(profit)
                            + " • /viewauction " + flip.auctionId());
        }
        State failure = failure(line.toLowerCase(Locale.ROOT));
        // A refusal only counts with a flip opened within the last two minutes, and it settles
        // that flip alone.
        if (failure == null || opened == null || now - openedAt > OPEN_WINDOW_MILLIS) return null;
        FlipOpportunity flip = opened;
        forget(flip);
        String why = switch (failure) {
            case NOT_ENOUGH_COINS -> "not enough coins";
            case CANCELLED -> "the auction was cancelled";
            // The default branch covers AUCTION_GONE.
            default -> "the auction was already bought or has ended";
        };
        // Nothing was paid, so paid is 0, and the expected profit reported is the profit missed.
        return new Outcome(failure, flip.auctionId(), flip.itemName(), 0L, flip.netProfit(), now,
                "Missed " + flip.itemName() + ": " + why + " • /viewauction " + flip.auctionId());
    }

    private static State failure(String line) {
        // Checked in this order, so a line matching several phrases is read as a coins problem
        // first.
        if (line.contains("don't have enough coins") || line.contains("cannot afford")) return State.NOT_ENOUGH_COINS;
        if (line.contains("auction was cancelled") || line.contains("cancelled this auction")) return State.CANCELLED;
        if (line.contains("auction wasn't found") || line.contains("expired_or_not_found") || line.contains("already been bought")) return State.AUCTION_GONE;
        return null;
    }

    private void forget(FlipOpportunity flip) {
        // Removes the first entry equal to the flip, and clears the open target when it is the
        // same object.
        tracked.remove(flip);
        if (opened == flip) opened = null;
    }
}
