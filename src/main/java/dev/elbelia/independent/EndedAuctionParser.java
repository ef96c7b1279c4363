/*
 * Parses an ended-auctions JSON page into EndedAuction records, keeping only complete BIN sales
 * whose item yields an id. Each kept sale gets three keys built from HypixelItemBytes.summary: the
 * item id joined with the full, structural (S) and base (B) fingerprints. Field readers never
 * throw, so a malformed field only drops its auction, while a missing or false success flag
 * rejects the whole page.
 */
package dev.elbelia.independent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public final class EndedAuctionParser {
    private EndedAuctionParser() {}

    public static EndedAuctionPage parse(String raw) {
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        // success defaults to false, so a page without the flag is rejected.
        if (!bool(root, "success", false))
            throw new IllegalArgumentException("Hypixel returned success=false");
        long lastUpdated = number(root, "lastUpdated");
        ArrayList<EndedAuction> sales = new ArrayList<>();
        JsonElement values = root.get("auctions");
        if (values != null && values.isJsonArray()) {
            for (JsonElement element : values.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject auction = element.getAsJsonObject();
                String id = string(auction, "auction_id");
                String buyer = string(auction, "buyer");
                String seller = string(auction, "seller");
                long price = number(auction, "price");
                long timestamp = number(auction, "timestamp");
                // Skips entries that have no id or buyer, a non-positive price or timestamp, or
                // bin missing or false; seller may be blank.
                if (id.isBlank() || buyer.isBlank() || price <= 0 || timestamp <= 0 || !bool(auction, "bin", false)) continue;
                var item = HypixelItemBytes.summary(itemBytes(auction));
                // An item with a blank id cannot be keyed, so it is dropped.
                if (item.itemId().isBlank()) continue;
                // The S and B markers keep the structural and base keys distinct from the full key
                // for the same item id.
                sales.add(new EndedAuction(id, item.itemId() + "|" + item.fingerprint(),
                        item.itemId() + "|S|" + item.structuralFingerprint(),
                        item.itemId() + "|B|" + item.baseFingerprint(),
                        item.complexity(), price, timestamp, seller, buyer));
            }
        }
        return new EndedAuctionPage(lastUpdated, sales);
    }

    private static String itemBytes(JsonObject auction) {
        try {
            JsonElement value = auction.get("item_bytes");
            if (value == null || value.isJsonNull()) return "";
            // item_bytes may be a plain string, or an object whose data field holds the string.
            if (value.isJsonPrimitive()) return value.getAsString();
            return string(value.getAsJsonObject(), "data");
        } catch (Exception ignored) { return ""; }
    }

    private static String string(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    private static long number(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
        catch (Exception e) { return 0L; }
    }

    private static boolean bool(JsonObject o, String k, boolean fallback) {
        // Unlike string and number, a JSON null here is not checked; getAsBoolean throws on it, so
        // the fallback is returned.
        try { return o.has(k) ? o.get(k).getAsBoolean() : fallback; }
        catch (Exception e) { return fallback; }
    }
}
