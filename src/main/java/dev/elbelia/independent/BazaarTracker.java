/*
 * Turns each Bazaar snapshot into a ranked list of order flips and keeps a price history on disk.
 * update parses the JSON and skips snapshots that are not newer than the last one processed. It
 * publishes a fresh immutable flip list through a volatile field, so top and lastUpdated read
 * without locking. Every product's prices are added to the history only when the snapshot is at
 * least five minutes past the newest stored point. The history is loaded once in the constructor,
 * trimmed by age and count, and rewritten through a temporary file; update and exportJson are
 * synchronized because both touch that list.
 */
package dev.elbelia.independent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BazaarTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-bazaar");
    /**
     * Tax is charged on the instant-buy price only, at 1.25%.
     */
    private static final double CONSERVATIVE_TAX = 0.0125;
    /**
     * Caps both the stored history size and the volume used in a flip's score.
     */
    private static final int MAX_POINTS = 100_000;
    private final Path path;
    private final List<Point> history = new ArrayList<>();
    /**
     * Replaced as a whole and never mutated, so readers see either the previous list or the next
     * one.
     */
    private volatile List<Flip> flips = List.of();
    private volatile long lastUpdated;

    public record Flip(String productId, double orderBuyPrice, double orderSellPrice,
                       double taxPerUnit, double profitPerUnit, long matchedVolume, double profitScore) {}
    public record Point(long timestamp, String productId, double buyPrice, double sellPrice,
                        long buyVolume, long sellVolume) {}
    private record FileData(int version, List<Point> points) {}

    /**
     * The history file is read before any update can run; a missing or unreadable file leaves the
     * history empty instead of failing construction.
     */
    public BazaarTracker(Path path) { this.path = path; load(); }

    public synchronized void update(String raw) {
        // A body that is not a JSON object throws from the parser; a missing products object
        // throws once entrySet is called.
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        if (!bool(root, "success")) throw new IllegalArgumentException("Hypixel Bazaar success=false");
        long updated = number(root, "lastUpdated");
        // A snapshot no newer than the last processed changes nothing. A missing timestamp reads
        // as 0, which is never newer, since lastUpdated starts at 0.
        if (updated <= lastUpdated) return;
        JsonObject products = root.getAsJsonObject("products");
        List<Flip> next = new ArrayList<>();
        List<Point> points = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : products.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject quick = entry.getValue().getAsJsonObject().getAsJsonObject("quick_status");
            if (quick == null) continue;
            // Flip stores sellPrice as its orderBuyPrice and buyPrice as its orderSellPrice.
            double instantBuy = decimal(quick, "buyPrice");
            double instantSell = decimal(quick, "sellPrice");
            long buyVolume = number(quick, "buyVolume");
            long sellVolume = number(quick, "sellVolume");
            // A missing or non-positive price drops the product from both flips and history.
            if (instantBuy <= 0 || instantSell <= 0) continue;
            double tax = instantBuy * CONSERVATIVE_TAX;
            // Example: buyPrice 100 and sellPrice 90 give tax 1.25 and a profit of 8.75 per unit.
            double profit = instantBuy - instantSell - tax;
            // The matched volume is the smaller side, floored at 0, and the score multiplies
            // profit by it capped at 100000; volumes 500 and 2000 with profit 8.75 score 4375.
            long volume = Math.max(0, Math.min(buyVolume, sellVolume));
            if (profit > 0 && volume > 0) {
                next.add(new Flip(entry.getKey(), instantSell, instantBuy, tax, profit,
                        volume, profit * Math.min(volume, MAX_POINTS)));
            }
            // Every priced product is recorded, whether profitable or not.
            points.add(new Point(updated, entry.getKey(), instantBuy, instantSell, buyVolume, sellVolume));
        }
        next.sort(Comparator.comparingDouble(Flip::profitScore).reversed());
        // Flips refresh on every newer snapshot, even when the history is not written.
        flips = List.copyOf(next);
        // History grows only when it is empty or when this snapshot is at least 5 minutes past the
        // last stored point, which also limits disk writes to that pace.
        if (history.isEmpty() || updated - history.getLast().timestamp() >= Duration.ofMinutes(5).toMillis()) {
            history.addAll(points);
            // Age trimming uses the wall clock, not snapshot time, so loaded points older than 180
            // days are dropped on the first write.
            long cutoff = Instant.now().minus(Duration.ofDays(180)).toEpochMilli();
            history.removeIf(point -> point.timestamp() < cutoff);
            // Count trimming removes entries from the front, where the earliest appended points
            // sit.
            if (history.size() > MAX_POINTS) history.subList(0, history.size() - MAX_POINTS).clear();
            save();
        }
        // Recorded only after processing finishes, so a snapshot that threw earlier in the method
        // can still be processed again.
        lastUpdated = updated;
    }

    /**
     * limit is clamped to 1..100, so 0 or a negative value still returns one flip if any exist.
     */
    public List<Flip> top(int limit) { return flips.stream().limit(Math.clamp(limit, 1, 100)).toList(); }
    public long lastUpdated() { return lastUpdated; }
    public synchronized Path exportJson(Path directory) {
        try {
            Files.createDirectories(directory);
            // The millisecond timestamp in the name keeps repeated exports from overwriting each
            // other.
            Path target = directory.resolve("bazaar-history-" + Instant.now().toEpochMilli() + ".json");
            Files.writeString(target, GSON.toJson(new FileData(1, List.copyOf(history))), StandardCharsets.UTF_8);
            return target;
        } catch (Exception error) { throw new IllegalStateException("Could not export Bazaar history", error); }
    }
    private void load() {
        try {
            FileData data = GSON.fromJson(Files.readString(path), FileData.class);
            if (data != null && data.points() != null) history.addAll(data.points());
        } catch (NoSuchFileException missing) {
            LOGGER.info("No Bazaar history exists yet at {}", path);
        } catch (Exception error) {
            LOGGER.error("Could not load Bazaar history from {}", path, error);
        }
    }
    private void save() {
        try {
            Files.createDirectories(path.getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            // Written to a sibling .tmp file and then moved over the target, so an interrupted
            // write does not touch the existing file. Where an atomic move is unsupported, a plain
            // replacing move is used.
            Files.writeString(temp, GSON.toJson(new FileData(1, List.copyOf(history))), StandardCharsets.UTF_8);
            try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception error) { LOGGER.error("Could not persist Bazaar history to {}", path, error); }
    }
    /**
     * A missing, null or non-numeric field reads as 0, 0.0 or false instead of throwing.
     */
    private static long number(JsonObject value, String key) {
        try { return value.get(key).getAsLong(); } catch (Exception ignored) { return 0L; }
    }
    private static double decimal(JsonObject value, String key) {
        try { return value.get(key).getAsDouble(); } catch (Exception ignored) { return 0.0; }
    }
    private static boolean bool(JsonObject value, String key) {
        try { return value.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
    }
}
