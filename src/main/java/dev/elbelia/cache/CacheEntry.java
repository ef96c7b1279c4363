/*
 * Cached payload with fetch and expiry times; fresh holds strictly before expiresAt.
 */
package dev.elbelia.cache;

import java.time.Instant;

public record CacheEntry(String payload, Instant fetchedAt, Instant expiresAt) {
    public boolean fresh(Instant now) {
        return now.isBefore(expiresAt);
    }
}
