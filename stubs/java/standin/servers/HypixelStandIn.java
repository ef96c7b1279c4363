// Stand-in for Hypixel's public SkyBlock API (a game's server): serves auctions?page=N,
// auctions_ended, bazaar and election from a folder of plain JSON, in the real API's shape.
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The data folder holds auctions.json ({"pageSize", "auctions": [...]}), auctions_ended.json,
 * bazaar.json and election.json. Times in it are relative to when the files were loaded:
 * start_minutes_ago, ends_in_hours, listed_after_seconds (the listing appears that long after
 * loading, as new listings do), and minutes_ago on ended sales. Each auction's "item"
 * ({id, name, count, extra}) is encoded into item_bytes as the real API does: base64 of gzip NBT.
 * lastUpdated moves on when the files change or a listing appears.
 */
final class HypixelStandIn extends Handler.Abstract {
    private final Path folder;
    private long loadedAt;
    private long filesModified = -1;

    HypixelStandIn(Path folder) {
        this.folder = folder;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = request.getHttpURI().getPath();
        long now = System.currentTimeMillis();
        long updated = refresh(now);
        String body = switch (path) {
            case "/v2/skyblock/auctions" -> {
                Fields query = Request.extractQueryParameters(request);
                int page = query.get("page") == null ? 0 : Integer.parseInt(query.get("page").getValue());
                yield auctions(page, now, updated);
            }
            case "/v2/skyblock/auctions_ended" -> ended(updated);
            case "/v2/skyblock/bazaar" -> withUpdated("bazaar.json", updated);
            case "/v2/resources/skyblock/election" -> withUpdated("election.json", updated);
            default -> null;
        };
        if (body == null) return false;
        StandInServers.send(response, callback, 200, body);
        return true;
    }

    /** Reloads the clock base when a data file changed; returns the snapshot time. */
    private synchronized long refresh(long now) throws IOException {
        long modified = 0;
        try (var files = Files.list(folder)) {
            for (Path file : files.toList()) modified = Math.max(modified, Files.getLastModifiedTime(file).toMillis());
        }
        if (modified != filesModified) {
            filesModified = modified;
            loadedAt = now;
        }
        long updated = loadedAt;
        for (JsonElement element : read("auctions.json").getAsJsonArray("auctions")) {
            long appears = listedAt(element.getAsJsonObject());
            if (appears <= now) updated = Math.max(updated, appears);
        }
        return updated;
    }

    private long listedAt(JsonObject auction) {
        return loadedAt + (auction.has("listed_after_seconds") ? auction.get("listed_after_seconds").getAsLong() * 1000L : 0L);
    }

    private String auctions(int page, long now, long updated) throws IOException {
        JsonObject data = read("auctions.json");
        int pageSize = data.get("pageSize").getAsInt();
        List<JsonObject> visible = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("auctions")) {
            JsonObject source = element.getAsJsonObject();
            if (listedAt(source) <= now) visible.add(source);
        }
        // Newest listings first, as Hypixel's page zero holds the newest.
        visible.sort((a, b) -> Long.compare(start(b), start(a)));
        int pages = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
        JsonArray auctions = new JsonArray();
        // A page past the last gives an empty list with success true, where Hypixel's API answers
        // 404 with success false.
        for (JsonObject source : visible.subList(Math.min(visible.size(), page * pageSize), Math.min(visible.size(), (page + 1) * pageSize))) {
            // Only these fields are sent; real auctions also carry fields such as profile_id,
            // coop, claimed, bids and highest_bid_amount, which this stub never sends.
            JsonObject auction = new JsonObject();
            long start = start(source);
            auction.addProperty("uuid", source.get("uuid").getAsString());
            auction.addProperty("auctioneer", source.get("auctioneer").getAsString());
            auction.addProperty("start", start);
            auction.addProperty("end", start + (long) (source.has("ends_in_hours") ? source.get("ends_in_hours").getAsDouble() * 3_600_000L : 86_400_000L));
            auction.addProperty("item_name", source.getAsJsonObject("item").get("name").getAsString());
            auction.addProperty("item_lore", source.has("item_lore") ? source.get("item_lore").getAsString() : "");
            auction.addProperty("extra", source.getAsJsonObject("item").get("name").getAsString());
            auction.addProperty("category", source.get("category").getAsString());
            auction.addProperty("tier", source.get("tier").getAsString());
            auction.addProperty("starting_bid", source.get("starting_bid").getAsLong());
            auction.addProperty("bin", !source.has("bin") || source.get("bin").getAsBoolean());
            auction.addProperty("item_bytes", itemBytes(source.getAsJsonObject("item")));
            auctions.add(auction);
        }
        JsonObject root = new JsonObject();
        root.addProperty("success", true);
        root.addProperty("page", page);
        root.addProperty("totalPages", pages);
        root.addProperty("totalAuctions", visible.size());
        root.addProperty("lastUpdated", updated);
        root.add("auctions", auctions);
        return root.toString();
    }

    private long start(JsonObject auction) {
        return auction.has("listed_after_seconds") ? listedAt(auction)
                : loadedAt - (auction.has("start_minutes_ago") ? auction.get("start_minutes_ago").getAsLong() * 60_000L : 0L);
    }

    private String ended(long updated) throws IOException {
        JsonArray auctions = new JsonArray();
        // Serves every sale in the file however old, where Hypixel's auctions_ended lists only
        // sales that ended in the last minute.
        for (JsonElement element : read("auctions_ended.json").getAsJsonArray("auctions")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject sale = new JsonObject();
            sale.addProperty("auction_id", source.get("auction_id").getAsString());
            sale.addProperty("seller", source.get("seller").getAsString());
            sale.addProperty("buyer", source.get("buyer").getAsString());
            sale.addProperty("price", source.get("price").getAsLong());
            sale.addProperty("timestamp", loadedAt - source.get("minutes_ago").getAsLong() * 60_000L);
            // Every sale is marked BIN here; Hypixel also lists ended ordinary auctions, with bin
            // false.
            sale.addProperty("bin", true);
            sale.addProperty("item_bytes", itemBytes(source.getAsJsonObject("item")));
            auctions.add(sale);
        }
        JsonObject root = new JsonObject();
        root.addProperty("success", true);
        root.addProperty("lastUpdated", updated);
        root.add("auctions", auctions);
        return root.toString();
    }

    private String withUpdated(String file, long updated) throws IOException {
        JsonObject root = read(file);
        root.addProperty("success", true);
        root.addProperty("lastUpdated", updated);
        return root.toString();
    }

    private JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(folder.resolve(file))).getAsJsonObject();
    }

    /** {"i": [{id, Count, tag: {display: {Name}, ExtraAttributes: {id, ...extra}}}]} as gzip NBT, base64. */
    static String itemBytes(JsonObject item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(9);
            out.writeUTF("i");
            out.writeByte(10);
            out.writeInt(1);
            out.writeByte(2);
            out.writeUTF("id");
            out.writeShort(1);
            out.writeByte(1);
            out.writeUTF("Count");
            out.writeByte(item.has("count") ? item.get("count").getAsInt() : 1);
            out.writeByte(10);
            out.writeUTF("tag");
            out.writeByte(10);
            out.writeUTF("display");
            out.writeByte(8);
            out.writeUTF("Name");
            out.writeUTF(item.get("name").getAsString());
            out.writeByte(0);
            out.writeByte(10);
            out.writeUTF("ExtraAttributes");
            out.writeByte(8);
            out.writeUTF("id");
            out.writeUTF(item.get("id").getAsString());
            if (item.has("extra")) {
                for (Map.Entry<String, JsonElement> extra : item.getAsJsonObject("extra").entrySet()) {
                    if (extra.getValue().getAsJsonPrimitive().isNumber()) {
                        out.writeByte(3);
                        out.writeUTF(extra.getKey());
                        out.writeInt(extra.getValue().getAsInt());
                    } else {
                        out.writeByte(8);
                        out.writeUTF(extra.getKey());
                        out.writeUTF(extra.getValue().getAsString());
                    }
                }
            }
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
