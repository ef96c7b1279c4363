/*
 * Checks the one configured hosted-feed URL and derives every backend URI from its host alone.
 * hostedFeed is the only gate, and each route method passes through it by way of route. An
 * unapproved endpoint therefore fails every derived address with the same exception. The feed
 * URL's own path never carries over into the other routes.
 */
package dev.elbelia.telemetry;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every backend address derives from the one hosted-feed URL: a wss URL on ElbeLia's own domain
 * (hostedflips.example or a subdomain), on the default port, under /v1/. The other routes are on
 * the same host, https for posts and wss for the provider socket. Anything else throws
 * IllegalArgumentException("endpoint_not_approved").
 */
public final class ProviderEndpoint {
    private static final String DOMAIN = "hostedflips.example";
    /**
     * Agent ids go straight into a path segment of the socket URI, so only 1 to 128 letters,
     * digits, '_' and '-' are allowed. A '/', '.' or '%' is refused before any URI is built.
     */
    private static final Pattern AGENT_ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    private ProviderEndpoint() {}

    public static URI hostedFeed(String endpoint) {
        URI uri;
        try {
            // A null endpoint is parsed as the empty string, which has no host and no scheme, so
            // it falls through to the rejection below instead of throwing a NullPointerException.
            uri = new URI(endpoint == null ? "" : endpoint.strip());
        } catch (Exception invalid) {
            throw new IllegalArgumentException("endpoint_not_approved");
        }
        // The host is lower-cased before both checks and before it is reused, so a mixed-case host
        // is accepted and comes back lower-case.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"wss".equalsIgnoreCase(uri.getScheme()) || !(host.equals(DOMAIN) || host.endsWith("." + DOMAIN))
                || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getRawPath() == null || !uri.getRawPath().startsWith("/v1/")) {
            throw new IllegalArgumentException("endpoint_not_approved");
        }
        // The URI is rebuilt from the checked parts alone, the fixed scheme, the lower-cased host
        // and the raw path.
        return URI.create("wss://" + host + uri.getRawPath());
    }

    public static URI socket(String endpoint, String agentId) {
        // A bad agent id gets the same code as a bad endpoint, so callers see a single failure
        // reason for either.
        if (agentId == null || !AGENT_ID.matcher(agentId).matches()) throw new IllegalArgumentException("endpoint_not_approved");
        return route(endpoint, "wss", "/v1/providers/" + agentId + "/socket");
    }

    public static URI rotation(String endpoint) {
        return route(endpoint, "https", "/v1/devices/rotate");
    }

    public static URI link(String endpoint) {
        return route(endpoint, "https", "/v1/devices/link");
    }

    public static URI accountSync(String endpoint) {
        return route(endpoint, "https", "/v1/account/sync");
    }

    public static URI preApi(String websocketEndpoint) {
        return route(websocketEndpoint, "https", "/v1/preapi/hints");
    }

    public static URI observedAuction(String websocketEndpoint) {
        return route(websocketEndpoint, "https", "/v1/preapi/observed-auctions");
    }

    public static URI competitorObservations(String endpoint) {
        return route(endpoint, "https", "/v1/competitor-observations");
    }

    private static URI route(String endpoint, String scheme, String path) {
        return URI.create(scheme + "://" + hostedFeed(endpoint).getHost() + path);
    }
}
