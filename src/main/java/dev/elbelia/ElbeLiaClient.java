package dev.elbelia;

import com.google.gson.JsonParser;
import dev.elbelia.discord.DiscordFlipNotifier;
import dev.elbelia.discord.DiscordWebhookSettingsManager;
import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipPurchaseTracker;
import dev.elbelia.flips.FlipRankingSettingsManager;
import dev.elbelia.flips.FlipSettingsManager;
import dev.elbelia.hosted.AccountSyncClient;
import dev.elbelia.hosted.BackendSettings;
import dev.elbelia.hosted.BackendSettingsManager;
import dev.elbelia.hosted.DeviceCredentialStore;
import dev.elbelia.independent.IndependentFlipEngine;
import dev.elbelia.telemetry.LocalTelemetryProvider;
import dev.elbelia.telemetry.TelemetryBridgeClient;
import dev.elbelia.telemetry.TelemetrySettingsManager;
import dev.elbelia.telemetry.TelemetrySnapshot;
import dev.elbelia.update.GitHubReleaseUpdater;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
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
        BackendSettingsManager backendSettings = new BackendSettingsManager(dir.resolve("backend.json"));
        TelemetrySettingsManager telemetrySettings = new TelemetrySettingsManager(dir.resolve("provider.json"));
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
        // The initial mode follows the backend commands: server-authoritative matching keeps the
        // local finder off; otherwise it runs when the backend is off or local fallback is allowed.
        BackendSettings backend = backendSettings.settings();
        if (backend.enabled() && backend.matchBackendFilters()) {
            flips.disableForHosted();
        } else if (!backend.enabled() || backend.localFallback()) {
            flips.start();
        }

        // The same credential store BackendSettingsManager reads, next to its settings file.
        AccountSyncClient accountSync = new AccountSyncClient(backendSettings,
                new DeviceCredentialStore(dir.resolve("hosted-device.json")), inbox::settings, version);
        LocalTelemetryProvider telemetry = new LocalTelemetryProvider(telemetrySettings,
                () -> {
                    FlipInbox.Stats stats = inbox.stats();
                    return new TelemetrySnapshot.QueueState(inbox.top().size(), inbox.paused(), stats.accepted(),
                            stats.filtered(), stats.duplicates(), stats.stale());
                },
                () -> inbox.top().stream().findFirst().map(flip -> new TelemetrySnapshot.ActiveFlip(flip.auctionId(),
                        flip.itemName(), flip.purchasePrice(), flip.targetPrice(), flip.netProfit(), flip.roiPercent(),
                        flip.receivedAt().toEpochMilli())).orElse(null),
                () -> new TelemetrySnapshot.Diagnostics("UNAVAILABLE", null, flips.diagnostics().lastFlipAt(),
                        0L, 0L, 0L, null, "IDLE"));
        TelemetryBridgeClient telemetryBridge = new TelemetryBridgeClient(backendSettings, accountSync, telemetry, version);
        telemetryBridge.start();
        purchases.addListener(outcome -> telemetry.observeOutcome(outcome.state().name(), outcome.auctionId(),
                outcome.itemName(), outcome.paid(), outcome.expectedProfit(), outcome.resolvedAt()));
        ClientTickEvents.END_CLIENT_TICK.register(telemetry::tick);

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            purchases.observeChat(message.getString());
            telemetry.observeChat(message.getString(), client.getUser().getName());
        });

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
