/*
 * Two-level cache: reads try memory first and fall back to disk, copying a disk hit into memory;
 * writes and clears go to both levels in that order.
 */
package dev.elbelia.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class TieredMarketCache implements MarketCache {
    private final MarketCache memory;
    private final MarketCache disk;

    public TieredMarketCache(MarketCache memory, MarketCache disk) {
        this.memory = memory;
        this.disk = disk;
    }

    @Override public Optional<CacheEntry> get(String key) {
        Optional<CacheEntry> hot = memory.get(key);
        // A memory hit is returned without consulting disk, even when the memory copy has already
        // expired.
        if (hot.isPresent()) return hot;
        Optional<CacheEntry> stored = disk.get(key);
        // Promote to memory with only the remaining lifetime so stale disk entries don't become fresh again.
        stored.ifPresent(e -> memory.put(key, e.payload(), Duration.between(Instant.now(), e.expiresAt()).isNegative()
                ? Duration.ZERO : Duration.between(Instant.now(), e.expiresAt())));
        return stored;
    }

    @Override public void put(String key, String payload, Duration ttl) {
        memory.put(key, payload, ttl);
        disk.put(key, payload, ttl);
    }

    @Override public void clear() {
        memory.clear();
        disk.clear();
    }

    @Override public int size() {
        // Each level counts separately, so one key held in both levels adds 2.
        return memory.size() + disk.size();
    }
}
