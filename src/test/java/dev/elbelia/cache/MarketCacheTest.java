/*
 * Tests the memory, disk and tiered market caches: least-recently-used eviction, entries kept
 * after they go stale, corrupt disk files, pruning to a byte limit, and promotion from disk to
 * memory.
 */
package dev.elbelia.cache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketCacheTest {
    @TempDir
    Path dir;

    @Test
    void memoryEvictsLeastRecentlyUsedAndKeepsStaleEntries() {
        MemoryMarketCache cache = new MemoryMarketCache(2);
        cache.put("a", "1", Duration.ofMinutes(1));
        cache.put("b", "2", Duration.ZERO);
        // Reading a marks it as recently used, so putting c into the full two-entry cache evicts b
        // instead.
        cache.get("a");
        cache.put("c", "3", Duration.ofMinutes(1));
        assertTrue(cache.get("a").isPresent());
        assertFalse(cache.get("b").isPresent());
        assertEquals(2, cache.size());

        // A zero lifetime still stores the entry: get returns it, but it is not fresh.
        cache.put("z", "0", Duration.ZERO);
        assertFalse(cache.get("z").orElseThrow().fresh(Instant.now()));
    }

    @Test
    void diskRoundTripsQuarantinesCorruptFilesAndPrunesToSize() throws Exception {
        DiskMarketCache cache = new DiskMarketCache(dir, 0);
        cache.put("auctions", "{\"page\":0}", Duration.ofMinutes(5));
        CacheEntry entry = cache.get("auctions").orElseThrow();
        assertEquals("{\"page\":0}", entry.payload());
        assertTrue(entry.fresh(Instant.now()));

        try (var files = Files.list(dir)) {
            // Overwrites the only cache file with invalid JSON. The next get misses, and the size
            // falls to 0, so the broken file is no longer counted.
            Files.writeString(files.findFirst().orElseThrow(), "{broken");
        }
        assertTrue(cache.get("auctions").isEmpty());
        assertEquals(0, cache.size());

        String large = "x".repeat(400_000);
        // Four payloads of 400,000 characters pass the 1,048,576-byte cap, so the oldest are
        // pruned: key3, the newest, survives and key0 is gone.
        for (int i = 0; i < 4; i++) cache.put("key" + i, large, Duration.ofMinutes(5));
        assertTrue(cache.bytes() <= 1_048_576L);
        assertTrue(cache.get("key3").isPresent());
        assertTrue(cache.get("key0").isEmpty());
    }

    @Test
    void tieredPromotesDiskHitsWithTheirRemainingLifetime() {
        MemoryMarketCache memory = new MemoryMarketCache(4);
        DiskMarketCache disk = new DiskMarketCache(dir, 0);
        // The disk entry is already stale. The tiered get still returns it, and copies it into
        // memory with the same expired lifetime rather than a fresh one.
        disk.put("bazaar", "stale", Duration.ZERO);
        TieredMarketCache tiered = new TieredMarketCache(memory, disk);

        assertEquals("stale", tiered.get("bazaar").orElseThrow().payload());
        assertFalse(memory.get("bazaar").orElseThrow().fresh(Instant.now()));

        tiered.put("election", "x", Duration.ofMinutes(1));
        // 4 is bazaar and election in each tier, so size adds the two tiers' counts.
        assertEquals(4, tiered.size());
        tiered.clear();
        assertEquals(0, tiered.size());
    }
}
