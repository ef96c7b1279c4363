/*
 * Turns the raw JSON of one Hypixel auction page into a HypixelAuctionPage. parsePage checks the
 * success flag and snapshot timestamp, then builds a HypixelAuction for each well-formed entry the
 * caller's predicate accepts, taking item ID and fingerprints from HypixelItemBytes.summary. The
 * small readers turn missing, null or mistyped fields into defaults instead of failing, and
 * lastUpdated pulls only the timestamp from raw text.
 */
package dev.elbelia.independent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HypixelAuctionParser {
    private static final Pattern LAST_UPDATED =
            Pattern.compile("\"lastUpdated\"\\s*:\\s*(\\d+)");

    private HypixelAuctionParser() {
    }

    public static HypixelAuctionPage parsePage(String raw) {
        return parsePage(raw, ignored -> true);
    }

    /**
     * Parses a page, converting only auctions whose UUID passes
     * {@code includeAuction}.
     */
    public static HypixelAuctionPage parsePage(String raw,
                                               Predicate<String> includeAuction) {
        // Malformed JSON or a non-object root throws here; problems in single fields below fall
        // back to defaults instead.
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        // A missing or null success field also rejects the page.
        if (!bool(root, "success", false)) {
            throw new IllegalArgumentException("Hypixel returned success=false");
        }
        int page = integer(root, "page");
        // A missing totalPages reads as 0 and becomes 1; anything above 100 is held at 100.
        int totalPages = Math.clamp(integer(root, "totalPages"), 1, 100);
        long totalAuctions = number(root, "totalAuctions");
        long lastUpdated = number(root, "lastUpdated");
        if (lastUpdated <= 0L) {
            throw new IllegalArgumentException("Hypixel snapshot has no timestamp");
        }

        ArrayList<HypixelAuction> auctions = new ArrayList<>();
        JsonElement values = root.get("auctions");
        if (values != null && values.isJsonArray()) {
            for (JsonElement element : values.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject a = element.getAsJsonObject();
                String uuid = string(a, "uuid");
                // The UUID shape check runs first, so includeAuction only sees 32 to 36
                // hex-or-dash strings, and a rejected auction never pays for decoding its item
                // bytes.
                if (!uuid.matches("[0-9a-fA-F-]{32,36}")
                        || !includeAuction.test(uuid)) continue;
                String bytes = itemBytes(a);
                // Missing or undecodable item bytes give an empty summary, so the auction is still
                // kept, with blank item ID and fingerprints.
                HypixelItemBytes.Summary summary = HypixelItemBytes.summary(bytes);
                auctions.add(new HypixelAuction(
                        uuid,
                        string(a, "auctioneer"),
                        summary.itemId(),
                        summary.fingerprint(),
                        summary.structuralFingerprint(),
                        summary.baseFingerprint(),
                        summary.complexity(),
                        string(a, "item_name"),
                        string(a, "tier"),
                        string(a, "category"),
                        string(a, "extra"),
                        string(a, "item_lore"),
                        number(a, "starting_bid"),
                        number(a, "start"),
                        number(a, "end"),
                        bool(a, "bin", false)));
            }
        }
        return new HypixelAuctionPage(page, totalPages, totalAuctions, lastUpdated, auctions);
    }

    /** Reads the snapshot timestamp without a full JSON parse. */
    public static long lastUpdated(String raw) {
        // Null, no match, or a number too big for a long all give 0, the value parsePage rejects
        // as no timestamp.
        if (raw == null) return 0L;
        Matcher matcher = LAST_UPDATED.matcher(raw);
        if (!matcher.find()) return 0L;
        try { return Long.parseLong(matcher.group(1)); }
        catch (Exception ignored) { return 0L; }
    }

    /**
     * item_bytes may be a plain string or an object holding it under data; any other shape gives
     * "".
     */
    private static String itemBytes(JsonObject auction) {
        try {
            JsonElement value = auction.get("item_bytes");
            if (value == null || value.isJsonNull()) return "";
            if (value.isJsonPrimitive()) return value.getAsString();
            return string(value.getAsJsonObject(), "data");
        } catch (Exception ignored) { return ""; }
    }

    private static String string(JsonObject o, String k) {
        // Absent or JSON null gives ""; an array or object makes getAsString throw, which also
        // gives "".
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    private static long number(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
        catch (Exception e) { return 0L; }
    }

    private static int integer(JsonObject o, String k) {
        // Values outside the int range are held at its ends rather than wrapping.
        return Math.clamp(number(o, k), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static boolean bool(JsonObject o, String k, boolean fallback) {
        // A JSON null, array or object makes getAsBoolean throw and gives the fallback.
        try { return o.has(k) ? o.get(k).getAsBoolean() : fallback; }
        catch (Exception e) { return fallback; }
    }
}
