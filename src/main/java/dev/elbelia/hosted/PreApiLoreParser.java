/*
 * Turns an auction item's display name and lore lines into a Hint holding the item name, seller
 * name and price. parse strips formatting from each lore line, keeps the last price and seller
 * found across all lines, and returns a hint only when both are present. PreApiAuctionObserver
 * calls it on own-auction screens with the player's name as the default seller.
 */
package dev.elbelia.hosted;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts item name, seller name and BIN price from auction item lore. */
public final class PreApiLoreParser {
    private static final Pattern PRICE = Pattern.compile(
            "(?i)(?:buy it now|item price|bin price)\\s*:?\\s*([0-9][0-9,.]*)\\s*coins?");
    private static final Pattern SELLER = Pattern.compile("(?i)^\\s*seller\\s*:\\s*(.+?)\\s*$");
    private static final Pattern NAME = Pattern.compile("([A-Za-z0-9_]{1,16})");

    private PreApiLoreParser() {
    }

    /**
     * With no default seller, a hint is returned only if the lore has a Seller line.
     */
    public static Optional<Hint> parse(String itemName, List<String> lore) {
        return parse(itemName, lore, "");
    }

    public static Optional<Hint> parse(String itemName, List<String> lore, String defaultSeller) {
        if (itemName == null || itemName.isBlank() || lore == null) {
            return Optional.empty();
        }
        String seller = defaultSeller == null ? "" : defaultSeller.strip();
        long price = 0L;
        for (String raw : lore) {
            String line = stripFormatting(raw);
            Matcher priceMatch = PRICE.matcher(line);
            if (priceMatch.find()) {
                try {
                    // "1,250,000" becomes 1250000, and dots are dropped the same way. A value too
                    // large for a long throws, and the whole parse returns empty.
                    price = Long.parseLong(priceMatch.group(1).replace(",", "").replace(".", ""));
                } catch (NumberFormatException ignored) {
                    return Optional.empty();
                }
            }
            Matcher sellerLine = SELLER.matcher(line);
            // A later seller line overrides earlier ones and the default; for example, "Seller:
            // [MVP+] Player1" yields Player1.
            if (sellerLine.matches()) {
                // The last name-like token on the seller line is taken (skips rank prefixes).
                Matcher candidates = NAME.matcher(sellerLine.group(1));
                while (candidates.find()) {
                    seller = candidates.group(1);
                }
            }
        }
        // A price of 0 counts as no price, so "0 coins" gives empty.
        return price > 0L && !seller.isBlank() ? Optional.of(new Hint(stripFormatting(itemName).strip(), seller, price)) : Optional.empty();
    }

    static String stripFormatting(String value) {
        // Removes § followed by a colour or format code character; § followed by anything else is
        // kept.
        return value == null ? "" : value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    public record Hint(String itemName, String sellerName, long price) {
    }
}
