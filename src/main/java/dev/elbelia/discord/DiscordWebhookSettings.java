package dev.elbelia.discord;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Where accepted flips and purchase outcomes are posted. The URL holds the webhook's secret token. */
public record DiscordWebhookSettings(int settingsVersion, boolean enabled, String webhookUrl, boolean mentionEveryone) {
    /** /api/webhooks/{id}/{token}, optionally with an API version: /api/v10/webhooks/... */
    private static final Pattern WEBHOOK_PATH = Pattern.compile("/api(?:/v\\d{1,2})?/webhooks/\\d{5,25}/[A-Za-z0-9_-]{10,100}");

    public static DiscordWebhookSettings disabled() {
        // New disabled settings carry settingsVersion 2.
        return new DiscordWebhookSettings(2, false, "", false);
    }

    /** Enabled with a valid webhook URL; safe with the null URL an old or empty file gives. */
    public boolean configured() {
        return enabled && isValidWebhookUrl(webhookUrl);
    }

    /**
     * An https webhook URL on discord.com (or discordapp.com, canary. or ptb.), on the default
     * port, with no user info or fragment. A query string such as ?thread_id= is allowed.
     */
    public static boolean isValidWebhookUrl(String url) {
        // The length is checked before parsing, so oversized input is never parsed.
        if (url == null || url.isBlank() || url.length() > 512) return false;
        try {
            // Surrounding whitespace is ignored for this check only.
            URI uri = new URI(url.strip());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && (host.equals("discord.com") || host.equals("discordapp.com")
                    || host.equals("canary.discord.com") || host.equals("ptb.discord.com"))
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && uri.getRawPath() != null && WEBHOOK_PATH.matcher(uri.getRawPath()).matches();
        } catch (Exception invalid) {
            // A URISyntaxException, or anything else the parse throws, means the URL is invalid.
            return false;
        }
    }
}
