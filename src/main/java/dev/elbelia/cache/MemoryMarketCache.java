/*
 * Bounded in-memory cache that evicts the least recently used entry once it grows past
 * maximumSize; every method locks on the instance.
 */
package dev.elbelia.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MemoryMarketCache implements MarketCache {
    private final int maximumSize;
    private final Map<String, CacheEntry> entries;

    public MemoryMarketCache(int maximumSize) {
        if (maximumSize < 1) throw new IllegalArgumentException("maximumSize");
        this.maximumSize = maximumSize;
        // Access order is true, so get also reorders the map, which is why get is synchronized
        // too; e.g. with maximumSize 2, put a, put b, get a, put c evicts b.
        this.entries = new LinkedHashMap<>(32, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                return size() > MemoryMarketCache.this.maximumSize;
            }
        };
    }

    @Override public synchronized Optional<CacheEntry> get(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    @Override public synchronized void put(String key, String payload, Duration ttl) {
        Instant now = Instant.now();
        entries.put(key, new CacheEntry(payload, now, now.plus(ttl)));
    }

    @Override public synchronized void clear() {
        entries.clear();
    }

    @Override public synchronized int size() {
        return entries.size();
    }
}
