/*
 * Keyed string-payload cache with a time-to-live per entry.
 */
package dev.elbelia.cache;

import java.time.Duration;
import java.util.Optional;

public interface MarketCache {
    Optional<CacheEntry> get(String key);

    void put(String key, String payload, Duration ttl);

    void clear();

    int size();
}
