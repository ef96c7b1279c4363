/*
 * Settings record; defaults turn premium requests off, require shift, allow 40 watchlist items and
 * a 12-second timeout, with no token.
 */
package dev.elbelia.config;

public record ElbeLiaConfig(int version, boolean premiumRequests, String accountToken, boolean tokenSaveConsent,
                             boolean requireShift, int maximumWatchlistSize, int requestTimeoutSeconds) {
    public static ElbeLiaConfig defaults() {
        return new ElbeLiaConfig(1, false, "", false, true, 40, 12);
    }

    public String safeToken() {
        return accountToken == null ? "" : accountToken.trim();
    }
}
