/*
 * Tests the Discord flip notifier and its webhook settings. Nothing is queued until a webhook is
 * configured, and only HTTPS Discord webhook URLs pass validation. Settings survive a reload, and
 * a version-1 file is upgraded to version 2. The message payload pings everyone only when asked
 * to.
 */
package dev.elbelia.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.elbelia.flips.FlipPurchaseTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.servers.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import static dev.elbelia.flips.Flips.flip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscordFlipNotifierTest {
    private static final String WEBHOOK = "https://discord.com/api/webhooks/123456789012345678/ExampleToken_abcdefghijklmnopqrstuvwxyz";

    @TempDir
    Path dir;

    @Test
    void configuredWebhookReceivesFlipsAndOutcomes() throws Exception {
        StandIns.start();
        DiscordWebhookSettingsManager settings = new DiscordWebhookSettingsManager(dir.resolve("discord.json"));
        DiscordFlipNotifier notifier = new DiscordFlipNotifier(settings::settings);
        // With no webhook configured, enqueue returns false and queues nothing. After configure,
        // the same flip and a purchase outcome are both accepted.
        assertFalse(notifier.enqueue(flip("a1", "Juju Shortbow", 500_000L)));
        settings.configure(WEBHOOK);
        assertTrue(notifier.enqueue(flip("a1", "Juju Shortbow", 500_000L)));
        assertTrue(notifier.enqueueOutcome(new FlipPurchaseTracker.Outcome(FlipPurchaseTracker.State.BOUGHT_SUCCESSFULLY,
                "a1", "Juju Shortbow", 1_000_000L, 500_000L, 0L, "Bought Juju Shortbow")));
        // Sending happens in the background, so the test polls every 100 ms, for up to 10 seconds,
        // until two messages count as sent.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (notifier.status().sent() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100L);
        assertEquals(2, notifier.status().sent(), () -> notifier.status().toString());
    }

    @Test
    void onlyDiscordWebhookUrlsAreAccepted() {
        assertTrue(DiscordWebhookSettings.isValidWebhookUrl(WEBHOOK));
        // A subdomain of the Discord host, a versioned api path and a query string are all
        // accepted.
        assertTrue(DiscordWebhookSettings.isValidWebhookUrl("https://canary.discord.com/api/v10/webhooks/123456789012345678/ExampleToken_abc?thread_id=42"));
        // These are rejected: plain http, a host that only begins with the Discord domain, a
        // channel path instead of a webhook path, and user info before the host.
        assertFalse(DiscordWebhookSettings.isValidWebhookUrl("http://discord.com/api/webhooks/123456789012345678/ExampleToken_abc"));
        assertFalse(DiscordWebhookSettings.isValidWebhookUrl("https://discord.com.evil.example/api/webhooks/123456789012345678/ExampleToken_abc"));
        assertFalse(DiscordWebhookSettings.isValidWebhookUrl("https://discord.com/channels/123456789012345678/ExampleToken_abc"));
        assertFalse(DiscordWebhookSettings.isValidWebhookUrl("https://user@discord.com/api/webhooks/123456789012345678/ExampleToken_abc"));
        // Enabled with a null URL still counts as not configured.
        assertFalse(new DiscordWebhookSettings(2, true, null, true).configured());
        // configure throws on a non-Discord URL instead of storing it.
        assertThrows(IllegalArgumentException.class, () -> new DiscordWebhookSettingsManager(dir.resolve("x.json")).configure("https://example.org/hook"));
    }

    @Test
    void settingsRoundTripAndVersionOneUpgrade() throws Exception {
        Path file = dir.resolve("discord.json");
        DiscordWebhookSettingsManager manager = new DiscordWebhookSettingsManager(file);
        manager.configure(WEBHOOK);
        manager.setMentionEveryone(false);
        // A new manager over the same file reads back exactly what configure and
        // setMentionEveryone saved.
        assertEquals(new DiscordWebhookSettings(2, true, WEBHOOK, false), new DiscordWebhookSettingsManager(file).settings());
        manager.disable();
        // disable is saved too: after a reload the settings are no longer configured.
        assertFalse(new DiscordWebhookSettingsManager(file).settings().configured());

        // A version-1 file with mentionEveryone false loads as version 2 with mentionEveryone
        // true, so the upgrade resets that switch.
        Files.writeString(file, "{\"settingsVersion\":1,\"enabled\":true,\"webhookUrl\":\"" + WEBHOOK + "\",\"mentionEveryone\":false}");
        assertEquals(new DiscordWebhookSettings(2, true, WEBHOOK, true), new DiscordWebhookSettingsManager(file).settings());
    }

    @Test
    void payloadMentionsEveryoneOnlyWhenAsked() {
        // Quiet payload: there is no content field and the allowed_mentions parse list is empty,
        // so nobody is pinged. The embed still carries the /viewauction command for the auction
        // id.
        JsonObject quiet = JsonParser.parseString(DiscordFlipNotifier.payload(flip("a1", "Juju Shortbow", 500_000L), false)).getAsJsonObject();
        assertFalse(quiet.has("content"));
        assertEquals(0, quiet.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").size());
        assertTrue(quiet.getAsJsonArray("embeds").get(0).getAsJsonObject().get("description").getAsString().contains("/viewauction a1"));
        // Loud payload: the content is @everyone, and everyone is the first entry of the
        // allowed_mentions parse list.
        JsonObject loud = JsonParser.parseString(DiscordFlipNotifier.payload(flip("a1", "Juju Shortbow", 500_000L), true)).getAsJsonObject();
        assertEquals("@everyone", loud.get("content").getAsString());
        assertEquals("everyone", loud.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").get(0).getAsString());
    }
}
