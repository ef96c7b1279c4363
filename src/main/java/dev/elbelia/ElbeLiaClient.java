/*
 * Wires the mod together when the client starts. It loads each settings file under config/elbelia,
 * builds the flip inbox and the services that act on accepted flips, and then decides whether the
 * local finder, the hosted feed, or neither supplies flips at start. Both sources meet in one
 * intake function. That function offers each flip to the inbox, and only an accepted flip is
 * passed on to purchase tracking, the audit client, Discord, auto buy and, when enabled, chat.
 * Game chat messages flow the other way, into purchase tracking, the competitor observer and
 * telemetry. The built services are finally handed to the overlay and UI registration.
 */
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
import dev.elbelia.hosted.CompetitorAuditClient;
import dev.elbelia.hosted.CompetitorFlipObserver;
import dev.elbelia.hosted.DeviceCredentialStore;
import dev.elbelia.hosted.HostedFlipClient;
import dev.elbelia.hosted.PreApiAuctionObserver;
import dev.elbelia.hosted.PreApiReporter;
import dev.elbelia.independent.IndependentFlipEngine;
import dev.elbelia.telemetry.LocalTelemetryProvider;
import dev.elbelia.telemetry.TelemetryBridgeClient;
import dev.elbelia.telemetry.TelemetrySettingsManager;
import dev.elbelia.telemetry.TelemetrySnapshot;
import dev.elbelia.ui.ChatFlipSettingsManager;
import dev.elbelia.ui.ClientUiRegistration;
import dev.elbelia.ui.JavaAutoBuyCoordinator;
import dev.elbelia.ui.QuickBuyOverlay;
import dev.elbelia.ui.QuickBuySettingsManager;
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
import java.util.function.Function;

/**
 * The start: Fabric calls onInitializeClient once. Every service is created here once and the same
 * instances are handed to everything that uses them.
 */
public final class ElbeLiaClient implements ClientModInitializer {
    /**
     * Shared logger named elbelia; the audit callback below logs each result through it at debug
     * level.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("elbelia");

    /**
     * The order of construction matters: the settings managers come first because the inbox copies
     * their current values in its constructor, and later changes reach it only through its update
     * methods.
     */
    @Override
    public void onInitializeClient() {
        // Relative to the game's working directory, like the paths the services use themselves.
        Path dir = Path.of("config", "elbelia");
        // Read once and passed to account sync, the hosted client, the pre-API reporter, the
        // telemetry bridge and the updater.
        String version = modVersion();
        // Used to reach the chat, the player's name and execute, which runs tasks on the client
        // thread.
        Minecraft client = Minecraft.getInstance();

        // Each manager owns its own file in dir, and no two share a file name.
        FlipSettingsManager settingsManager = new FlipSettingsManager(dir.resolve("flip-settings.json"));
        FlipRankingSettingsManager rankingSettings = new FlipRankingSettingsManager(dir.resolve("flip-ranking.json"));
        BackendSettingsManager backendSettings = new BackendSettingsManager(dir.resolve("backend.json"));
        TelemetrySettingsManager telemetrySettings = new TelemetrySettingsManager(dir.resolve("provider.json"));
        DiscordWebhookSettingsManager discordSettings = new DiscordWebhookSettingsManager(dir.resolve("discord.json"));
        QuickBuySettingsManager quickBuySettings = new QuickBuySettingsManager(dir.resolve("quick-buy.json"));
        ChatFlipSettingsManager chatFlipSettings = new ChatFlipSettingsManager(dir.resolve("chat-alerts.json"));

        // The inbox validates both settings itself and keeps its own copy from here on.
        FlipInbox inbox = new FlipInbox(settingsManager.settings(), rankingSettings.settings());
        // A method reference rather than a value, so every read goes back to the manager's current
        // settings.
        DiscordFlipNotifier discordNotifier = new DiscordFlipNotifier(discordSettings::settings);
        FlipPurchaseTracker purchases = new FlipPurchaseTracker();
        // Added before the telemetry listener, and the tracker calls listeners in the order they
        // were added, so Discord sees each outcome first.
        purchases.addListener(discordNotifier::enqueueOutcome);
        JavaAutoBuyCoordinator autoBuy = new JavaAutoBuyCoordinator(quickBuySettings);
        // The same credential store BackendSettingsManager reads, next to its settings file. The
        // device token it holds is the bearer of every backend connection and report.
        AccountSyncClient accountSync = new AccountSyncClient(backendSettings,
                new DeviceCredentialStore(dir.resolve("hosted-device.json")), inbox::settings, version);
        // Takes the device token through a supplier, so a token that account sync replaces later
        // is picked up on the next call.
        CompetitorAuditClient competitorAudit = new CompetitorAuditClient(backendSettings, accountSync::deviceToken,
                result -> LOGGER.debug("COFL audit {}: {}", result.auctionId(), result.code()));
        // For each observed flip the audit is told whether this client accepted the same auction
        // id, checked by exact match against the inbox history, which holds at most the 200 newest
        // accepted flips.
        CompetitorFlipObserver competitorObserver = new CompetitorFlipObserver(observation -> competitorAudit.analyze(
                observation.auctionId(), observation.risky(),
                inbox.history().stream().anyMatch(flip -> flip.auctionId().equals(observation.auctionId()))));
        CompetitorFlipObserver.install(competitorObserver);

        // Every flip, from the local finder or the hosted feed, goes through the inbox; what it
        // accepts fans out to the alerts and auto buy. It runs on the finder's or the feed's
        // thread, so chat is posted on the client thread.
        // Set right after the engine is built; the intake only runs once the engine or feed delivers.
        IndependentFlipEngine[] engine = new IndependentFlipEngine[1];
        // A rejected flip comes back with its Result untouched, so the engine and the hosted
        // client both see the decision and its reason.
        Function<FlipOpportunity, FlipInbox.Result> intake = flip -> {
            FlipInbox.Result result = inbox.offer(flip);
            if (result.accepted()) {
                purchases.track(flip);
                competitorAudit.markClientReceived(flip.auctionId());
                discordNotifier.enqueue(flip);
                autoBuy.accept(flip);
                // The enabled flag is checked on the delivering thread. The alert is built inside
                // the task from settings read again at that point, so a change made in between is
                // used.
                if (chatFlipSettings.settings().enabled()) {
                    client.execute(() -> {
                        client.gui.getChat().addClientSystemMessage(chatFlipSettings.settings().alert(flip));
                        // Runs only inside the client-thread task, by which time engine[0] has
                        // been set. It passes the flip's receive time, not the time the alert was
                        // shown.
                        engine[0].markDisplayed(flip.receivedAt());
                    });
                }
            }
            return result;
        };
        // The engine reads its settings through inbox::settings, the validated copy, and delivers
        // through intake, so local flips face the same checks as hosted ones.
        IndependentFlipEngine flips = new IndependentFlipEngine(dir.resolve("sale-history.json"), inbox::settings, intake::apply);
        engine[0] = flips;
        // Health messages arrive off the client thread, so they are posted through execute; §e is
        // the game's yellow colour code.
        flips.setHealthObserver(message -> client.execute(() -> chat(client, "§e[ElbeLia] " + message)));
        // Gets the same intake function, so hosted flips share the dedup, cooldown and counters
        // with local ones.
        HostedFlipClient hosted = new HostedFlipClient(backendSettings, accountSync::deviceToken, inbox::settings, intake, version);
        // The initial mode follows the backend commands: server-authoritative matching keeps the
        // local finder off; otherwise it runs when the backend is off or local fallback is allowed.
        BackendSettings backend = backendSettings.settings();
        // Example cases: backend on with matching filters disables the local finder; backend on
        // without matching but with fallback starts it; backend on with neither leaves it stopped;
        // backend off always starts it.
        if (backend.enabled() && backend.matchBackendFilters()) {
            flips.disableForHosted();
        } else if (!backend.enabled() || backend.localFallback()) {
            flips.start();
        }
        // The hosted client is only asked to connect here when the backend is enabled.
        if (backend.enabled()) hosted.forceReconnect();

        PreApiReporter preApiReporter = new PreApiReporter(backendSettings, accountSync::deviceToken, version);
        PreApiAuctionObserver.register(preApiReporter);

        // Each supplier below reads live state at the moment telemetry calls it, not at
        // construction.
        LocalTelemetryProvider telemetry = new LocalTelemetryProvider(telemetrySettings,
                () -> {
                    FlipInbox.Stats stats = inbox.stats();
                    // top().size() equals the queue size, although top sorts a fresh copy on every
                    // call.
                    return new TelemetrySnapshot.QueueState(inbox.top().size(), inbox.paused(), stats.accepted(),
                            stats.filtered(), stats.duplicates(), stats.stale());
                },
                () -> inbox.top().stream().findFirst().map(flip -> new TelemetrySnapshot.ActiveFlip(flip.auctionId(),
                        flip.itemName(), flip.purchasePrice(), flip.targetPrice(), flip.netProfit(), flip.roiPercent(),
                        flip.receivedAt().toEpochMilli())).orElse(null),
                () -> {
                    HostedFlipClient.Status status = hosted.status();
                    // A blank last error is sent as null rather than as an empty string.
                    return new TelemetrySnapshot.Diagnostics(status.state(), null, flips.diagnostics().lastFlipAt(),
                            status.reconnects(), status.sequenceGaps(), status.malformed(),
                            status.lastError().isBlank() ? null : status.lastError(), QuickBuyOverlay.sessionStatus().state());
                });
        TelemetryBridgeClient telemetryBridge = new TelemetryBridgeClient(backendSettings, accountSync, telemetry, version);
        telemetryBridge.start();
        // Telemetry records the outcome state by its enum name, for example BOUGHT_SUCCESSFULLY.
        purchases.addListener(outcome -> telemetry.observeOutcome(outcome.state().name(), outcome.auctionId(),
                outcome.itemName(), outcome.paid(), outcome.expectedProfit(), outcome.resolvedAt()));
        // Telemetry is called at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(telemetry::tick);
        // Each message goes to three consumers as plain text, and to the competitor observer as
        // the Component itself. The overlay flag is not checked, so both kinds of message are
        // processed.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            purchases.observeChat(message.getString());
            CompetitorFlipObserver.observeDisplayed(message);
            // The player's name is read fresh for each message, not cached.
            telemetry.observeChat(message.getString(), client.getUser().getName());
        });

        QuickBuyOverlay.register(quickBuySettings, inbox, purchases);

        // Staged updates live in config/elbelia/updates and are compared against the same version
        // string.
        GitHubReleaseUpdater updater = new GitHubReleaseUpdater(version, dir.resolve("updates"));
        // Installs a staged update now, or schedules the first check 2 hours from now.
        updater.start();

        ClientUiRegistration.register(updater, flips, inbox, settingsManager, discordSettings, discordNotifier,
                quickBuySettings, chatFlipSettings, rankingSettings, backendSettings, hosted, preApiReporter,
                accountSync, telemetry, telemetryBridge, autoBuy, competitorObserver, competitorAudit);

        LOGGER.info("ElbeLia {} started", version);
    }

    /**
     * Sends a literal, untranslated message to the local chat only; the caller must already be on
     * the client thread.
     */
    private static void chat(Minecraft client, String message) {
        client.gui.getChat().addClientSystemMessage(Component.literal(message));
    }

    /** The version in fabric.mod.json, the same one the updater checks releases against. */
    private static String modVersion() {
        // A missing resource gives a null stream, which makes InputStreamReader throw. That, any
        // parse error, and a missing version field all end in 0.0.0.
        try (var stream = ElbeLiaClient.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().get("version").getAsString();
        } catch (Exception missing) {
            return "0.0.0";
        }
    }
}
