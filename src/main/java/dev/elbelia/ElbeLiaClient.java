package dev.elbelia;

import com.google.gson.JsonParser;
import dev.elbelia.discord.DiscordFlipNotifier;
import dev.elbelia.discord.DiscordWebhookSettingsManager;
import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipPurchaseTracker;
import dev.elbelia.flips.FlipRankingSettingsManager;
import dev.elbelia.flips.FlipSettingsManager;
import dev.elbelia.independent.IndependentFlipEngine;
import dev.elbelia.update.GitHubReleaseUpdater;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * The start: Fabric calls onInitializeClient once. Every service is created here once and the same
 * instances are handed to everything that uses them.
 */
public final class ElbeLiaClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("elbelia");

    @Override
    public void onInitializeClient() {
        // Relative to the game's working directory, like the paths the services use themselves.
        Path dir = Path.of("config", "elbelia");
        String version = modVersion();
        Minecraft client = Minecraft.getInstance();

        FlipSettingsManager settingsManager = new FlipSettingsManager(dir.resolve("flip-settings.json"));
        FlipRankingSettingsManager rankingSettings = new FlipRankingSettingsManager(dir.resolve("flip-ranking.json"));
        FlipInbox inbox = new FlipInbox(settingsManager.settings(), rankingSettings.settings());
        DiscordWebhookSettingsManager discordSettings = new DiscordWebhookSettingsManager(dir.resolve("discord.json"));
        DiscordFlipNotifier discordNotifier = new DiscordFlipNotifier(discordSettings::settings);
        FlipPurchaseTracker purchases = new FlipPurchaseTracker();
        purchases.addListener(discordNotifier::enqueueOutcome);

        // Every flip, from the local finder or the hosted feed, goes through the inbox; what it
        // accepts fans out to the alerts. It runs on the finder's or the feed's thread.
        Consumer<FlipOpportunity> deliver = flip -> {
            if (!inbox.offer(flip).accepted()) return;
            purchases.track(flip);
            discordNotifier.enqueue(flip);
        };
        IndependentFlipEngine flips = new IndependentFlipEngine(dir.resolve("sale-history.json"), inbox::settings, deliver);
        flips.setHealthObserver(message -> client.execute(() -> chat(client, "§e[ElbeLia] " + message)));
        flips.start();

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> purchases.observeChat(message.getString()));

        GitHubReleaseUpdater updater = new GitHubReleaseUpdater(version, dir.resolve("updates"));
        // Installs a staged update now, or schedules the first check 2 hours from now.
        updater.start();

        LOGGER.info("ElbeLia {} started", version);
    }

    private static void chat(Minecraft client, String message) {
        client.gui.getChat().addClientSystemMessage(Component.literal(message));
    }

    /** The version in fabric.mod.json, the same one the updater checks releases against. */
    private static String modVersion() {
        try (var stream = ElbeLiaClient.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().get("version").getAsString();
        } catch (Exception missing) {
            return "0.0.0";
        }
    }
}
