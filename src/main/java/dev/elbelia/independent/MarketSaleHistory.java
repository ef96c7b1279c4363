/*
 * Keeps a bounded record of completed auction sales, optionally backed by a JSON file, and derives
 * cached price statistics per key. addAll validates new sales and drops repeated auction ids. It
 * indexes each sale under its exact, structural and base keys, then prunes to 90 days and 500,000
 * entries and rewrites the file; the file constructor loads that file first. stats takes a key's
 * last seven days, drops concentrated trades and high outliers, and computes percentiles, trend
 * and timing. Results are cached by key, minute and a revision that every prune bumps. All public
 * methods synchronize on the instance, so the list, index, id set and cache change together.
 */
package dev.elbelia.independent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MarketSaleHistory {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-sale-history");
    /**
     * Sales older than this are dropped on every prune, counted back from the time of the prune.
     */
    private static final long RETENTION_MILLIS = Duration.ofDays(90).toMillis();
    /**
     * Hard cap applied after the age cutoff; when it is exceeded, the oldest surplus sales are
     * removed.
     */
    private static final int MAX_ENTRIES = 500_000;

    private final Path path;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Each entry appears in the list of every distinct non-blank key among its exact, structural
     * and base keys, so one sale can feed up to three keys.
     */
    private final Map<String, List<Entry>> byKey = new HashMap<>();
    /**
     * Mirrors the ids in entries and is rebuilt from them, so an id pruned away is forgotten and
     * could be accepted again later.
     */
    private final Set<String> auctionIds = new HashSet<>();
    /**
     * The revision inside the key means entries computed before a rebuild can never match again,
     * even if they were not cleared.
     */
    private final Map<StatsCacheKey, Stats> statsCache = new HashMap<>();
    private long revision;
    private long cacheHits;
    private long cacheMisses;
    private long invalidations;

    public record Stats(List<Long> prices, int soldSamples, double salesPerDay, double volatilityPercent,
                        long lowerQuartile, long recentLowerQuartile, long median, long recentMedian,
                        long recentThreeMedian, long robustMean, int uniqueSellers, int uniqueBuyers,
                        long oldestSoldAt, long newestSoldAt, int excludedConcentrated,
                        int excludedHighOutliers, double trendPercent, long upperQuartile,
                        int suspiciousLowOutliers, double medianGapHours, double freshnessHours) {
        /**
         * Zero with fewer than two samples, because a single sale has no span.
         */
        public long spanMillis() {
            return soldSamples < 2 ? 0L : Math.max(0L, newestSoldAt - oldestSoldAt);
        }
    }
    public record PriceView(String exactKey, Stats stats) {}
    public record SaleView(String auctionId, String exactKey, long price, long soldAt,
                           String seller, String buyer) {}
    private record Entry(String auctionId, String key, String structuralKey, String baseKey,
                         int complexity, long price, long soldAt, String seller, String buyer) {}
    private record FileData(int version, List<Entry> sales) {}
    /**
     * The minute is the request time divided by 60,000 ms, so repeated queries within one minute
     * and one revision share a result.
     */
    private record StatsCacheKey(String key, long minute, long revision) {}

    public MarketSaleHistory() {
        this.path = null;
    }

    public MarketSaleHistory(Path file) {
        this.path = file;
        load();
    }

    public synchronized int addAll(List<EndedAuction> sales) {
        int added = 0;
        // Sales stamped more than five minutes after the current wall-clock time are rejected
        // along with blank ids, blank keys and non-positive prices or times.
        long latestAllowed = System.currentTimeMillis() + 5 * 60_000L;
        for (EndedAuction sale : sales) {
            if (sale.auctionId().isBlank() || sale.exactKey().isBlank()
                    || sale.price() <= 0 || sale.soldAt() <= 0
                    || sale.soldAt() > latestAllowed) {
                continue;
            }
            // Set.add returns false for an id already seen, either earlier in this batch or in
            // stored history, so that sale is skipped.
            if (!auctionIds.add(sale.auctionId()))
                continue;
            Entry entry = new Entry(sale.auctionId(), sale.exactKey(),
                    sale.structuralKey(), sale.baseKey(), sale.complexity(),
                    sale.price(), sale.soldAt(), sale.seller(), sale.buyer());
            entries.add(entry);
            index(entry);
            added++;
        }
        // prune rebuilds the whole index and clears the cache under a new revision, and then save
        // rewrites the full list; a batch that adds nothing touches neither.
        if (added > 0) {
            prune(Instant.now().toEpochMilli());
            save();
        }
        return added;
    }

    public synchronized Stats stats(String key, Instant now) {
        String safeKey = safe(key);
        // Example: a now of 125,000 ms falls in minute 2, so any call from 120,000 to 179,999 ms
        // at the same revision reuses the cached Stats.
        StatsCacheKey cacheKey = new StatsCacheKey(safeKey,
                now.toEpochMilli() / 60_000L, revision);
        Stats cached = statsCache.get(cacheKey);
        if (cached != null) {
            cacheHits++;
            return cached;
        }
        cacheMisses++;
        long week = now.minus(Duration.ofDays(7)).toEpochMilli();
        long day = now.minus(Duration.ofDays(1)).toEpochMilli();
        // The window is the last seven days plus one minute past now, sorted newest first; later
        // limit(7) and limit(3) depend on that order to take the most recent sales.
        List<Entry> candidates = byKey.getOrDefault(safeKey, List.of())
                .stream().filter(entry -> entry.soldAt() >= week
                        && entry.soldAt() <= now.toEpochMilli() + 60_000L)
                .sorted(Comparator.comparingLong(Entry::soldAt).reversed()).toList();

        // Counts grow in newest-first order and every merge runs for every sale. The two newest
        // sales of any pair, seller or buyer pass, and the third onward is counted as
        // concentrated. Example: one seller with four sales keeps its two newest.
        Map<String, Integer> pairCounts = new HashMap<>();
        Map<String, Integer> sellerCounts = new HashMap<>();
        Map<String, Integer> buyerCounts = new HashMap<>();
        List<Entry> trusted = new ArrayList<>();
        int concentrated = 0;
        for (Entry entry : candidates) {
            String seller = safe(entry.seller());
            String buyer = safe(entry.buyer());
            String pair = seller + "|" + buyer;
            // A pair of "|" means both names are missing, so such sales are never grouped
            // together.
            boolean repeatedPair = !pair.equals("|")
                    && pairCounts.merge(pair, 1, Integer::sum) > 2;
            boolean repeatedSeller = !seller.isBlank()
                    && sellerCounts.merge(seller, 1, Integer::sum) > 2;
            boolean repeatedBuyer = !buyer.isBlank()
                    && buyerCounts.merge(buyer, 1, Integer::sum) > 2;
            boolean selfSale = !seller.isBlank() && seller.equals(buyer);
            if (repeatedPair || repeatedSeller || repeatedBuyer || selfSale) {
                concentrated++;
                continue;
            }
            trusted.add(entry);
        }

        List<Long> preliminary = trusted.stream().map(Entry::price)
                .sorted().toList();
        long prelimMedian = percentile(preliminary, 0.50);
        long prelimQ25 = percentile(preliminary, 0.25);
        long prelimQ75 = percentile(preliminary, 0.75);
        long iqr = Math.max(0L, prelimQ75 - prelimQ25);
        // Q75 plus 1.5 times the IQR, capped at Long.MAX_VALUE instead of overflowing.
        long iqrFence = saturatingAdd(prelimQ75,
                Math.max(0L, Math.round((prelimQ75 - prelimQ25) * 1.5)));
        // Example: trusted prices 100,100,110,120,200 give median 110, Q25 100 and Q75 120. The
        // IQR fence is 150 and 1.35 times the median rounds to 149, so the fence is 150 and 200 is
        // excluded. With no trusted sales the median is 0 and nothing is excluded.
        long highFence = prelimMedian <= 0L ? Long.MAX_VALUE
                : Math.max(Math.round(prelimMedian * 1.35), iqrFence);
        // The low fence only counts suspicious cheap sales; they stay in the sample. In the
        // example above it is 70.
        long lowFence = Math.max(0L, prelimQ25 - Math.round(iqr * 1.5));
        int suspiciousLow = (int) trusted.stream()
                .filter(entry -> entry.price() < lowFence).count();

        List<Entry> robust = trusted.stream()
                .filter(entry -> entry.price() <= highFence).toList();
        int highOutliers = trusted.size() - robust.size();
        List<Long> prices = robust.stream().map(Entry::price).sorted().toList();
        // Sales in the last 24 hours, reported as salesPerDay.
        int daily = (int) robust.stream().filter(e -> e.soldAt() >= day).count();
        List<Long> recent = robust.stream().limit(7).map(Entry::price).sorted().toList();
        List<Long> recentThree = robust.stream().limit(3).map(Entry::price).sorted().toList();
        long q25 = percentile(prices, 0.25);
        long median = percentile(prices, 0.50);
        long q75 = percentile(prices, 0.75);
        long recentQ25 = percentile(recent, 0.25);
        long recentMedian = percentile(recent, 0.50);
        long recentThreeMedian = percentile(recentThree, 0.50);
        // The IQR as a percentage of the median; 1000 marks an empty or zero-priced sample.
        double volatility = median <= 0 ? 1000.0
                : Math.max(0.0, (q75 - q25) * 100.0 / median);
        // Example: median 110 and recent median 121 give a trend of +10 percent.
        double trend = median <= 0 ? 0.0
                : (recentMedian - median) * 100.0 / median;
        int uniqueSellers = (int) robust.stream().map(Entry::seller)
                .filter(seller -> !safe(seller).isBlank()).distinct().count();
        int uniqueBuyers = (int) robust.stream().map(Entry::buyer)
                .filter(buyer -> !safe(buyer).isBlank()).distinct().count();
        long oldest = robust.stream().mapToLong(Entry::soldAt).min().orElse(0L);
        long newest = robust.stream().mapToLong(Entry::soldAt).max().orElse(0L);
        double medianGapHours = medianGapHours(robust);
        // Infinite when no sale survived filtering, since newest is then 0.
        double freshnessHours = newest <= 0L ? Double.POSITIVE_INFINITY
                : Math.max(0L, now.toEpochMilli() - newest) / 3_600_000D;
        Stats result = new Stats(List.copyOf(prices), prices.size(), daily, volatility,
                q25, recentQ25, median, recentMedian, recentThreeMedian,
                trimmedMean(prices), uniqueSellers, uniqueBuyers, oldest, newest,
                concentrated, highOutliers, trend, q75, suspiciousLow,
                medianGapHours, freshnessHours);
        // The cache is bounded by discarding it all once it holds more than 20,000 results.
        if (statsCache.size() > 20_000)
            statsCache.clear();
        statsCache.put(cacheKey, result);
        return result;
    }

    public synchronized int size() { return entries.size(); }
    public synchronized int keyCount() { return byKey.size(); }

    public synchronized CacheStats cacheStats() {
        long requests = cacheHits + cacheMisses;
        return new CacheStats(cacheHits, cacheMisses, invalidations,
                statsCache.size(), requests == 0 ? 0.0
                : cacheHits * 100.0 / requests);
    }

    /**
     * Drops every cached minute and revision for one key; the counter rises once per call that
     * removed anything.
     */
    public synchronized void invalidate(String key) {
        String normalized = safe(key);
        int before = statsCache.size();
        statsCache.entrySet().removeIf(entry ->
                entry.getKey().key().equals(normalized));
        if (statsCache.size() != before)
            invalidations++;
    }

    public record CacheStats(long hits, long misses, long invalidations,
                              int entries, double hitPercent) {}

    /**
     * Keys containing "|S|" or "|B|" are skipped. Each stats call may add to the cache; the
     * reentrant lock allows the nested synchronized call.
     */
    public synchronized int qualifiedKeyCount(Instant now, int minimumSamples) {
        int count = 0;
        for (String key : byKey.keySet()) {
            if (key.contains("|S|") || key.contains("|B|"))
                continue;
            if (stats(key, now).soldSamples() >= minimumSamples)
                count++;
        }
        return count;
    }

    /**
     * A case-insensitive substring match (blank matches all) over the same keys qualifiedKeyCount
     * accepts. Views are sorted by sample count descending, and the limit is clamped to 1–100.
     */
    public synchronized List<PriceView> priceViews(String query, Instant now, int limit) {
        String needle = safe(query).strip().toUpperCase(Locale.ROOT);
        return byKey.keySet().stream()
                .filter(key -> !key.contains("|S|") && !key.contains("|B|"))
                .filter(key -> needle.isBlank() || key.toUpperCase(Locale.ROOT).contains(needle))
                .map(key -> new PriceView(key, stats(key, now)))
                .filter(view -> view.stats().soldSamples() > 0)
                .sorted(Comparator.comparingInt((PriceView view) -> view.stats().soldSamples()).reversed())
                .limit(Math.clamp(limit, 1, 100)).toList();
    }

    /**
     * Matches the query against key, seller or buyer, newest first, with the limit clamped to
     * 1–1000.
     */
    public synchronized List<SaleView> sales(String query, int limit) {
        String needle = safe(query).strip().toUpperCase(Locale.ROOT);
        return entries.stream()
                .filter(entry -> needle.isBlank()
                        || entry.key().toUpperCase(Locale.ROOT).contains(needle)
                        || safe(entry.seller()).toUpperCase(Locale.ROOT).contains(needle)
                        || safe(entry.buyer()).toUpperCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparingLong(Entry::soldAt).reversed())
                .limit(Math.clamp(limit, 1, 1000))
                .map(entry -> new SaleView(entry.auctionId(), entry.key(), entry.price(),
                        entry.soldAt(), entry.seller(), entry.buyer())).toList();
    }

    /**
     * Writes every stored sale, newest first, to a new file named by the current epoch millis,
     * with text fields quoted; any failure is rethrown as IllegalStateException.
     */
    public synchronized Path exportCsv(Path directory) {
        try {
            Files.createDirectories(directory);
            Path target = directory.resolve("auction-sales-" + Instant.now().toEpochMilli() + ".csv");
            StringBuilder csv = new StringBuilder("auction_id,exact_key,price,sold_at,seller,buyer\n");
            entries.stream().sorted(Comparator.comparingLong(Entry::soldAt).reversed())
                    .forEach(entry -> csv.append(csv(entry.auctionId())).append(',')
                            .append(csv(entry.key())).append(',').append(entry.price()).append(',')
                            .append(entry.soldAt()).append(',').append(csv(entry.seller()))
                            .append(',').append(csv(entry.buyer())).append('\n'));
            Files.writeString(target, csv.toString(), StandardCharsets.UTF_8);
            return target;
        } catch (Exception error) {
            throw new IllegalStateException("Could not export auction history", error);
        }
    }

    /**
     * Stored entries lacking an id or key, with a non-positive price or with a repeated id are
     * skipped. A missing file is logged as a fresh start, and other errors are only logged.
     */
    private void load() {
        if (path == null)
            return;
        try {
            FileData data = GSON.fromJson(Files.readString(path), FileData.class);
            if (data != null && data.sales() != null)
                for (Entry entry : data.sales())
                    if (entry != null && entry.auctionId() != null && entry.key() != null
                            && entry.price() > 0 && auctionIds.add(entry.auctionId())) {
                        entries.add(entry);
                        index(entry);
                    }
            prune(Instant.now().toEpochMilli());
        } catch (NoSuchFileException missing) {
            LOGGER.info("No completed-sale cache exists yet at {}; starting a new bounded cache", path);
        } catch (Exception error) {
            LOGGER.error("Could not load completed-sale history from {}; pricing will warm up from new sales", path, error);
        }
    }

    /**
     * Re-sorts entries oldest first only when over the cap. Example: 500,003 entries after the age
     * cutoff lose their three oldest.
     */
    private void prune(long now) {
        long cutoff = now - RETENTION_MILLIS;
        entries.removeIf(entry -> entry.soldAt() < cutoff);
        if (entries.size() > MAX_ENTRIES) {
            entries.sort(Comparator.comparingLong(Entry::soldAt));
            entries.subList(0, entries.size() - MAX_ENTRIES).clear();
        }
        rebuild();
    }

    private void rebuild() {
        byKey.clear();
        auctionIds.clear();
        statsCache.clear();
        revision++;
        for (Entry entry : entries) {
            auctionIds.add(entry.auctionId());
            index(entry);
        }
    }

    /**
     * The set collapses keys that coincide so an entry is listed once per key, and removing ""
     * drops null or blank keys.
     */
    private void index(Entry entry) {
        Set<String> keys = new HashSet<>();
        keys.add(safe(entry.key()));
        keys.add(safe(entry.structuralKey()));
        keys.add(safe(entry.baseKey()));
        keys.remove("");
        for (String key : keys)
            byKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
    }

    /**
     * Writes a .tmp sibling and then moves it over the target, atomically when the file system
     * allows it, so readers never see a half-written file; errors are only logged.
     */
    private void save() {
        if (path == null)
            return;
        try {
            Files.createDirectories(path.getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(new FileData(2, List.copyOf(entries))), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            LOGGER.error("Could not persist completed-sale history to {}", path, error);
        }
    }

    /**
     * Takes the floor of (size-1)·p. Example: with four values and p 0.75, floor(2.25) is 2, the
     * third value. An empty list gives 0.
     */
    private static long percentile(List<Long> sorted, double p) {
        if (sorted.isEmpty())
            return 0L;
        return sorted.get(Math.clamp((int) Math.floor((sorted.size() - 1) * p),
                0, sorted.size() - 1));
    }

    /**
     * From ten values up, size/10 is cut from each end. Example: 25 values trim 2 per side and
     * average the middle 21; smaller lists give a plain mean.
     */
    private static long trimmedMean(List<Long> sorted) {
        if (sorted.isEmpty())
            return 0L;
        int trim = sorted.size() >= 10 ? Math.max(1, sorted.size() / 10) : 0;
        int to = sorted.size() - trim;
        double sum = 0.0D;
        for (int i = trim; i < to; i++)
            sum += sorted.get(i);
        return Math.round(sum / Math.max(1, to - trim));
    }

    /**
     * Sales with identical timestamps give zero gaps, which are left out, so the result is the
     * median positive gap in hours, or 0.
     */
    private static double medianGapHours(List<Entry> entries) {
        if (entries.size() < 2)
            return 0.0D;
        List<Long> times = entries.stream().map(Entry::soldAt).sorted().toList();
        List<Long> gaps = new ArrayList<>(times.size() - 1);
        for (int i = 1; i < times.size(); i++) {
            long gap = times.get(i) - times.get(i - 1);
            if (gap > 0L)
                gaps.add(gap);
        }
        return gaps.isEmpty() ? 0.0D : percentile(gaps.stream().sorted().toList(), 0.50) / 3_600_000D;
    }

    /**
     * Correct for a non-negative right operand, which is the only way it is called here.
     */
    private static long saturatingAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    /**
     * Every value is quoted, with inner quotes doubled and null written as empty.
     */
    private static String csv(String value) {
        return "\"" + safe(value).replace("\"", "\"\"") + "\"";
    }
    private static String safe(String value) { return value == null ? "" : value; }
}
