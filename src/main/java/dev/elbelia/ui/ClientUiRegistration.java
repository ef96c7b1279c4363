/*
 * Turns player input into calls on the services passed to register. Key presses are polled at the
 * end of each client tick, and one Brigadier command tree rooted at the elbelia literal maps each
 * subcommand onto the engine, inbox, settings managers, hosted client, telemetry objects and
 * Discord objects. Commands that swap screens wrap the swap in client.execute. Most other commands
 * call a service and answer through sendFeedback, or hand off to a private show helper that reads
 * a status or diagnostics snapshot and prints it with chat. Commands that change flip filters
 * follow one order: build a new FlipSettings, save it through FlipSettingsManager, then push the
 * same value into FlipInbox so the live queue uses it. Each call to register adds another tick
 * listener and another command-registration listener, so it is meant to run once during client
 * initialization.
 */
package dev.elbelia.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.elbelia.diagnostics.EngineEventLog;
import dev.elbelia.discord.DiscordFlipNotifier;
import dev.elbelia.discord.DiscordWebhookSettingsManager;
import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipPreset;
import dev.elbelia.flips.FlipRankingSettings;
import dev.elbelia.flips.FlipRankingSettingsManager;
import dev.elbelia.flips.FlipSettings;
import dev.elbelia.flips.FlipSettingsAudit;
import dev.elbelia.flips.FlipSettingsManager;
import dev.elbelia.hosted.AccountSyncClient;
import dev.elbelia.hosted.BackendSettingsManager;
import dev.elbelia.hosted.CompetitorAuditClient;
import dev.elbelia.hosted.CompetitorFlipObserver;
import dev.elbelia.hosted.HostedFlipClient;
import dev.elbelia.hosted.HostedLatencyTelemetry;
import dev.elbelia.hosted.PreApiAuctionObserver;
import dev.elbelia.hosted.PreApiReporter;
import dev.elbelia.independent.BazaarTracker;
import dev.elbelia.independent.FinderTelemetry;
import dev.elbelia.independent.HypixelAuction;
import dev.elbelia.independent.IndependentFlipEngine;
import dev.elbelia.independent.IndependentFlipFinder;
import dev.elbelia.independent.MarketSaleHistory;
import dev.elbelia.telemetry.LocalTelemetryProvider;
import dev.elbelia.telemetry.TelemetryBridgeClient;
import dev.elbelia.telemetry.TelemetrySettings;
import dev.elbelia.update.GitHubReleaseUpdater;

import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Registers ElbeLia's key mappings and the whole /elbelia client command tree, plus the chat
 * helpers those commands use. The class only has static members and cannot be instantiated.
 */
public final class ClientUiRegistration {
    private ClientUiRegistration() {}

    /**
     * Every argument is captured by the key-handling and command lambdas, so these objects must
     * outlive the client session. Command bodies return 1 on success. They return 0 only on
     * explicit failure paths: a rejected agent ID, a dismiss that matched nothing, a failed
     * export, an invalid webhook URL, and a Discord test that could not be queued. Replies that
     * come from asynchronous work (account linking, credential rotation) arrive later as a second
     * message, after the command has already returned 1.
     */
    public static void register(
            GitHubReleaseUpdater updater,
            IndependentFlipEngine flips,
            FlipInbox inbox,
            FlipSettingsManager settingsManager,
            DiscordWebhookSettingsManager discordSettings,
            DiscordFlipNotifier discordNotifier,
            QuickBuySettingsManager quickBuySettings,
            ChatFlipSettingsManager chatFlipSettings,
            FlipRankingSettingsManager rankingSettings,
            BackendSettingsManager backendSettings,
            HostedFlipClient hosted,
            PreApiReporter preApiReporter,
            AccountSyncClient accountSync,
            LocalTelemetryProvider telemetry,
            TelemetryBridgeClient telemetryBridge,
            JavaAutoBuyCoordinator autoBuy,
            CompetitorFlipObserver competitorObserver,
            CompetitorAuditClient competitorAudit
    ) {
        // Both key mappings belong to the "elbelia:main" category. Right Shift opens the
        // dashboard and B toggles the flip browser by default; players can rebind either.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("elbelia", "main")
        );
        // The instance returned by registerKeyMapping is the one that has to be polled with
        // consumeClick. Polling a separately constructed KeyMapping would never see the player's
        // presses.
        KeyMapping dashboard = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elbelia.dashboard",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_RIGHT_SHIFT,
                category
        ));
        // Named for flip alerts, but in the tick loop below this mapping only toggles the flip
        // browser through openFlip. It does not touch the inbox or any alert state.
        KeyMapping flipAlert = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elbelia.flip_alert",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B,
                category
        ));
        // Runs once per client tick, after the tick's own work. Each while loop drains every press
        // buffered since the last tick. Two presses of the dashboard key in one tick therefore
        // open two dashboards, the second with the first as its parent. Two presses of the flip
        // key open and then close the browser, because openFlip toggles.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (dashboard.consumeClick()) {
                // No client.execute is needed here: the tick callback already runs as part of the
                // client's tick, so the screen can be set directly.
                open(client, updater, flips, inbox, hosted, settingsManager, quickBuySettings, telemetry);
            }
            while (flipAlert.consumeClick()) {
                // Calls the same toggle as the bare flip command, so the key and the command
                // behave the same way.
                openFlip(client, inbox, flips, hosted, settingsManager, quickBuySettings);
            }
        });
        // The whole tree is built inside the callback and registered against whatever dispatcher
        // Fabric hands over. Each subcommand's lambdas capture the register arguments, so no state
        // is kept in fields of this class.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("elbelia")
                        .executes(context -> {
                            // The screen swap is queued with execute rather than done inline, so
                            // it runs as a client task after command handling has returned.
                            context.getSource().getClient().execute(() ->
                                    open(context.getSource().getClient(), updater, flips, inbox, hosted, settingsManager, quickBuySettings, telemetry)
                            );
                            // Success is reported before the dashboard exists. A return of 1 only
                            // means the open was queued.
                            return 1;
                        })
                        .then(ClientCommands.literal("inventory")
                                .executes(context -> {
                                    // The inventory screen gets the screen that is current when
                                    // the queued task runs as its parent, not the one current when
                                    // the command was typed.
                                    context.getSource().getClient().execute(() ->
                                            context.getSource().getClient().setScreen(
                                                    new ElbeLiaInventoryScreen(
                                                            context.getSource().getClient().screen,
                                                            telemetry
                                                    )
                                            )
                                    );
                                    return 1;
                                }))
                        .then(ClientCommands.literal("provider")
                                .executes(context -> {
                                    // Status and settings are two separate reads. A setting
                                    // changed between them can therefore show alongside a status
                                    // taken under the old setting.
                                    LocalTelemetryProvider.Status status = telemetry.status();
                                    TelemetrySettings config = telemetry.settings();
                                    // Builds one line from both snapshots. The agent segment shows
                                    // NOT SET for a blank agent ID, and the error segment appears
                                    // only for a non-blank transport error. With an acknowledged
                                    // sequence of 42 and 0 gaps, the line contains "ack/gaps
                                    // 42/0".
                                    context.getSource().sendFeedback(Component.literal(
                                            "§b[ElbeLia Provider] §f" + status.state()
                                            + " • read-only • rate " + config.maximumUpdatesPerSecond()
                                            + " Hz • anonymization " + (config.anonymization() ? "ON" : "OFF")
                                            + " • chat " + (config.chatTelemetry() ? "ON" : "OFF")
                                            + " • transport " + status.transportState()
                                            + " • agent " + (config.agentId().isBlank()
                                            ? "NOT SET"
                                            : config.agentId())
                                            + " • ack/gaps " + status.acknowledgedSequence()
                                            + "/" + status.sequenceGaps()
                                            + " • pending/dropped " + status.pendingEvents()
                                            + "/" + status.droppedEvents()
                                            + (status.transportError().isBlank()
                                            ? ""
                                            : " • error " + status.transportError())
                                    ));
                                    return 1;
                                })
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // The flag is changed before forceReconnect so the
                                            // bridge's new connection attempt sees the enabled
                                            // state.
                                            telemetry.setEnabled(true);
                                            telemetryBridge.forceReconnect();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "§b[ElbeLia Provider] §fRead-only telemetry enabled "
                                                    + "for the linked ElbeLia account. Identity is "
                                                    + "anonymized and chat remains disabled by default."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            // Disable follows the same order: the flag changes
                                            // first, then the reconnect request lets the bridge
                                            // act on the disabled state. The clearing of buffers
                                            // claimed in the reply is left to the provider.
                                            telemetry.setEnabled(false);
                                            telemetryBridge.forceReconnect();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "§b[ElbeLia Provider] §fTelemetry disabled; "
                                                    + "pending local telemetry and chat buffers were cleared."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("snapshot")
                                        .executes(context -> {
                                            // Only requests a snapshot. The reply does not wait
                                            // for one to be produced or sent.
                                            telemetry.requestSnapshot();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "§b[ElbeLia Provider] §fRead-only snapshot requested."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("agent")
                                        .then(ClientCommands.argument(
                                                        "agent_uuid",
                                                        StringArgumentType.word()
                                                )
                                                .executes(context -> {
                                                    // Brigadier's word() argument accepts only unquoted
                                                    // characters (digits, letters, underscore, hyphen,
                                                    // dot and plus). A hyphenated UUID therefore parses
                                                    // as one word, but anything with spaces or other
                                                    // symbols fails at parse time, before this body
                                                    // runs.
                                                    String value = StringArgumentType.getString(
                                                            context,
                                                            "agent_uuid"
                                                    );
                                                    // setAgentId signals rejection by returning false.
                                                    // In that case nothing is reconnected and the
                                                    // command returns 0, so a bad value never triggers a
                                                    // reconnect.
                                                    if (!telemetry.setAgentId(value)) {
                                                        context.getSource().sendError(Component.literal(
                                                                "ElbeLia provider agent ID must be a "
                                                                + "canonical UUID from the linked dashboard."
                                                        ));
                                                        return 0;
                                                    }
                                                    // A reconnect is requested only after the new agent
                                                    // ID has been accepted, so the bridge reconnects
                                                    // with the saved value.
                                                    telemetryBridge.forceReconnect();
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "§b[ElbeLia Provider] §fAgent ID saved "
                                                            + "locally; reconnect requested."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("connect")
                                        .executes(context -> {
                                            telemetryBridge.forceReconnect();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "§b[ElbeLia Provider] §fReconnect requested."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("rotate")
                                        .executes(context -> {
                                            // The client is read once, outside the callback, so
                                            // the later rotation reply does not need the command
                                            // context's client lookup.
                                            Minecraft client = context.getSource().getClient();
                                            // rotateCredential reports its outcome through this
                                            // callback. The message is posted with client.execute
                                            // so the feedback runs as a client task whenever the
                                            // result arrives, even if that is long after the
                                            // command returned.
                                            telemetryBridge.rotateCredential(message ->
                                                    client.execute(() ->
                                                            context.getSource().sendFeedback(
                                                                    Component.literal(
                                                                            "§b[ElbeLia Provider] §fCredential rotation: "
                                                                            + message
                                                                    )
                                                            )
                                                    )
                                            );
                                            // Sent right away, so the player normally sees
                                            // "requested" first and the rotation outcome as a
                                            // later second line.
                                            context.getSource().sendFeedback(Component.literal(
                                                    "§b[ElbeLia Provider] §fCredential rotation requested over HTTPS."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("chat")
                                        .then(ClientCommands.literal("on")
                                                .executes(context -> {
                                                    // Only the chat-telemetry flag changes here. Unlike
                                                    // the on/off/agent commands, no reconnect is
                                                    // requested.
                                                    telemetry.setChatTelemetry(true);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "§e[ElbeLia Provider] Sanitized chat telemetry "
                                                            + "enabled. Use /elbelia provider chat off "
                                                            + "to disable and clear its local buffer."
                                                    ));
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("off")
                                                .executes(context -> {
                                                    // The buffer clearing mentioned in the reply is left
                                                    // to setChatTelemetry; this command only passes
                                                    // false.
                                                    telemetry.setChatTelemetry(false);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "§b[ElbeLia Provider] §fChat telemetry disabled "
                                                            + "and its local buffer cleared."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("anonymize")
                                        .then(ClientCommands.literal("on")
                                                .executes(context -> {
                                                    // Anonymization is toggled without a reconnect, so
                                                    // the new setting applies to whatever the provider
                                                    // sends next.
                                                    telemetry.setAnonymization(true);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "§b[ElbeLia Provider] §fAccount identity "
                                                            + "anonymization enabled."
                                                    ));
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("off")
                                                .executes(context -> {
                                                    // Same path as enabling, with false. The reply says
                                                    // the change applies to future snapshots.
                                                    telemetry.setAnonymization(false);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "§e[ElbeLia Provider] Account identity "
                                                            + "anonymization disabled for future snapshots."
                                                    ));
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("status")
                                .executes(context -> {
                                    // Reads one status snapshot from the local engine, so the
                                    // state, auction count and opportunity count come from the
                                    // same call.
                                    IndependentFlipEngine.Status s = flips.status();
                                    context.getSource().sendFeedback(Component.literal(
                                            "ElbeLia " + s.state() + ": " + s.auctions()
                                            + " auctions indexed, "
                                            + s.opportunities() + " independent flips found."
                                    ));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("why")
                                .executes(context -> {
                                    // Rejections recorded by the hosted client for candidates that
                                    // beat the profit floor but failed another gate. The local
                                    // finder's counter is printed separately below.
                                    List<HostedFlipClient.RejectedCandidate> values =
                                            hosted.whyRejections();
                                    // With nothing recorded, two explanatory lines are sent
                                    // instead of a list. The cumulative local count is still
                                    // printed after either branch.
                                    if (values.isEmpty()) {
                                        context.getSource().sendFeedback(Component.literal(
                                                "§b[ElbeLia Why] §7No above-minimum-profit rejection "
                                                + "details recorded in this session."
                                        ));
                                        context.getSource().sendFeedback(Component.literal(
                                                "§7New server-filtered candidates will appear here with "
                                                + "the exact failed gate."
                                        ));
                                    } else {
                                        // Header for the non-empty case, followed by at most ten
                                        // candidate lines.
                                        context.getSource().sendFeedback(Component.literal(
                                                "§b[ElbeLia Why] §fRecent candidates above your profit "
                                                + "floor that failed another gate:"
                                        ));
                                        // Shows at most the first ten entries in the list's own
                                        // order. ROI uses Locale.ROOT with one decimal, so 12.345
                                        // always prints as 12.3 with a dot. Profit goes through
                                        // COINS, so 1234567 prints with the default locale's
                                        // grouping, for example 1,234,567.
                                        values.stream().limit(10).forEach(value ->
                                                context.getSource().sendFeedback(Component.literal(
                                                        "§e" + value.itemName()
                                                        + " §a+"
                                                        + COINS.format(value.netProfit())
                                                        + " §8• §c" + value.reason()
                                                        + " §8• §7ROI "
                                                        + String.format(Locale.ROOT, "%.1f", value.roiPercent())
                                                        + "% conf/risk " + value.confidencePercent()
                                                        + "/" + value.riskPercent()
                                                        + " samples " + value.soldSamples()
                                                        + " §8• §b/viewauction " + value.auctionId()
                                                ))
                                        );
                                    }
                                    // The local finder's count follows, so one why answers for
                                    // both the hosted feed and the local finder.
                                    chat(context.getSource().getClient(), "§b[ElbeLia] §7Cumulative blocks: §e" + flips.diagnostics().cumulativeRejections());
                                    // Returns 1 whether or not any hosted rejections were listed.
                                    return 1;
                                }))
                        .then(ClientCommands.literal("link")
                                .then(ClientCommands.argument("code", StringArgumentType.word())
                                        .executes(context -> {
                                            // The code must be a single word() token, so a code
                                            // containing spaces is refused by the parser before
                                            // linking starts.
                                            String code = StringArgumentType.getString(context, "code");
                                            // link reports back through a callback. Each message
                                            // is posted with client.execute and appears after the
                                            // immediate "Linking" reply.
                                            accountSync.link(code, message ->
                                                    context.getSource().getClient().execute(() ->
                                                            context.getSource().sendFeedback(Component.literal("§b[ElbeLia] §f" + message))
                                                    ));
                                            // Sent before the link result, so this line always
                                            // shows first and the outcome follows as one or more
                                            // later messages.
                                            context.getSource().sendFeedback(Component.literal("§b[ElbeLia] Linking Minecraft account…"));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("cofl")
                                .executes(context -> {
                                    // Prints the two status() values of the observer and the audit
                                    // client side by side, with no formatting of its own.
                                    context.getSource().sendFeedback(Component.literal(
                                            "[ElbeLia COFL] " + competitorObserver.status()
                                            + " • " + competitorAudit.status()
                                    ));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("sync")
                                .executes(context -> {
                                    // One sync status snapshot. The error segment is appended only
                                    // when lastError is non-blank, so a healthy link prints just
                                    // state, profile and revision.
                                    AccountSyncClient.Status s = accountSync.status();
                                    context.getSource().sendFeedback(Component.literal(
                                            "§b[ElbeLia Sync] §f" + s.state()
                                            + " • profile " + s.profile()
                                            + " • revision " + s.revision()
                                            + (s.lastError().isBlank() ? "" : " • §c" + s.lastError())
                                    ));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("backend")
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            // Takes one hosted status snapshot and its
                                            // receive-to-actionable latency distribution. The four
                                            // counters print in the order server-rejected,
                                            // received, accepted and locally rejected, under the
                                            // labels
                                            // server-filtered/received/displayed/local-rejected,
                                            // so "displayed" is the accepted() count. Percentiles
                                            // use Locale.ROOT with two decimals, so a p50 of 3.456
                                            // ms prints as 3.46ms. Each of the three trailing
                                            // reason or error segments appears only when
                                            // non-blank.
                                            HostedFlipClient.Status s = hosted.status();
                                            HostedLatencyTelemetry.Distribution actionable =
                                                    s.latency().receiveToActionable();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia backend " + s.state()
                                                    + " • " + s.endpoint()
                                                    + " • server-filtered/received/displayed/local-rejected "
                                                    + s.serverRejected() + "/" + s.received()
                                                    + "/" + s.accepted() + "/" + s.rejected()
                                                    + " • actionable p50/p95/p99 "
                                                    + String.format(Locale.ROOT,
                                                    "%.2f/%.2f/%.2fms",
                                                    actionable.p50Ms(), actionable.p95Ms(), actionable.p99Ms())
                                                    + " • sequence gaps/out-of-order "
                                                    + s.sequenceGaps() + "/" + s.outOfOrder()
                                                    + " • replayed " + s.replayed()
                                                    + " • last message "
                                                    + age(s.lastMessageAt())
                                                    + " • reconnects " + s.reconnects()
                                                    + (s.lastServerRejection().isBlank()
                                                    ? ""
                                                    : " • server filter: " + s.lastServerRejection())
                                                    + (s.lastRejection().isBlank()
                                                    ? ""
                                                    : " • local filter: " + s.lastRejection())
                                                    + (s.lastError().isBlank()
                                                    ? ""
                                                    : " • error: " + s.lastError())
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("connect")
                                        .executes(context -> {
                                            // Only forces a reconnect. Enabled and match settings
                                            // are left as they are.
                                            hosted.forceReconnect();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia hosted feed reconnect requested."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // Turning the feed on decides the local engine's fate
                                            // from the saved settings, in order. With match mode
                                            // on, the local engine is disabled for hosted use.
                                            // Otherwise, with local fallback on, it is started.
                                            // With both off, the engine is left in whatever state
                                            // it was. The reconnect is requested last, in every
                                            // case.
                                            backendSettings.setEnabled(true);
                                            if (backendSettings.settings().matchBackendFilters()) {
                                                flips.disableForHosted();
                                            } else if (backendSettings.settings().localFallback()) {
                                                flips.start();
                                            }
                                            hosted.forceReconnect();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia hosted feed enabled."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            // Turning the feed off saves the flag, then stops the
                                            // hosted client, then starts the local engine only if
                                            // local fallback is on. With fallback off, the local
                                            // engine is not started by this command.
                                            backendSettings.setEnabled(false);
                                            hosted.stop();
                                            if (backendSettings.settings().localFallback()) {
                                                flips.start();
                                            }
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia hosted feed disabled; "
                                                    + "local finder remains available."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("preapi")
                                        .then(ClientCommands.literal("status")
                                                .executes(context -> {
                                                    // The observer's status is static and shared, while
                                                    // the reporter's is read from the instance passed to
                                                    // register. The two counter groups therefore come
                                                    // from different objects.
                                                    PreApiAuctionObserver.Status scan =
                                                            PreApiAuctionObserver.status();
                                                    PreApiReporter.Status report =
                                                            preApiReporter.status();
                                                    // The sharing flag is read from the backend
                                                    // settings, not from the observer. The listing age
                                                    // appears only when lastListingAgeMs() is zero or
                                                    // more, so a value of -1 omits the "at …ms" part
                                                    // entirely. A value of 250 prints "at 250ms".
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "ElbeLia AH scanner "
                                                            + (backendSettings.settings().preApiSharing()
                                                            ? "enabled"
                                                            : "disabled")
                                                            + " • screens/slot scans/hints "
                                                            + scan.screens() + "/" + scan.slotScans()
                                                            + "/" + scan.hints()
                                                            + " • no-key IDs "
                                                            + scan.noKeyIdentifiers()
                                                            + " (" + scan.lastIdentifierSource() + ")"
                                                            + " • submitted/verified/flips/grace flips "
                                                            + report.submitted() + "/"
                                                            + report.verified() + "/"
                                                            + report.accepted() + "/"
                                                            + report.acceptedInGrace()
                                                            + " • pending/not-visible/failed "
                                                            + report.inFlight() + "/"
                                                            + report.notYetVisible() + "/"
                                                            + report.failed()
                                                            + " • last " + report.lastCode()
                                                            + (report.lastListingAgeMs() >= 0
                                                            ? " at "
                                                            + report.lastListingAgeMs() + "ms"
                                                            : "")
                                                            + " • screen " + scan.lastScreen()
                                                    ));
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("on")
                                                .executes(context -> {
                                                    // Only the sharing flag is saved here. Nothing is
                                                    // reconnected or restarted.
                                                    backendSettings.setPreApiSharing(true);
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "ElbeLia passive PreAPI sharing "
                                                                    + "enabled. Only auction listings "
                                                                    + "sent to your normal Hypixel UI "
                                                                    + "are reported."
                                                            )
                                                    );
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("off")
                                                .executes(context -> {
                                                    // Only the sharing flag is cleared. Counters shown
                                                    // by preapi status are not reset.
                                                    backendSettings.setPreApiSharing(false);
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "ElbeLia passive PreAPI sharing "
                                                                    + "disabled."
                                                            )
                                                    );
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("url")
                                        .then(ClientCommands.argument("websocket_url",
                                                        StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // greedyString() takes the rest of the input, spaces
                                                    // included, and passes it to setEndpoint exactly as
                                                    // typed. This command performs no URL check of its
                                                    // own.
                                                    String url = StringArgumentType
                                                            .getString(context, "websocket_url");
                                                    // The endpoint is saved before the reconnect so the
                                                    // new connection attempt uses it.
                                                    backendSettings.setEndpoint(url);
                                                    hosted.forceReconnect();
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "ElbeLia backend endpoint updated and reconnecting."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("match")
                                        .then(ClientCommands.literal("status")
                                                .executes(context -> {
                                                    // Reports only the saved match flag, not whether the
                                                    // local engine is currently running.
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "ElbeLia backend-match mode is "
                                                                    + (backendSettings.settings()
                                                                    .matchBackendFilters()
                                                                    ? "ON (server-authoritative)"
                                                                    : "OFF (local fallback allowed)")
                                                            )
                                                    );
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("on")
                                                .executes(context -> {
                                                    // Match mode on: save the flag, disable local flips,
                                                    // refresh account sync, then reconnect. The hosted
                                                    // client reconnects only after the other steps have
                                                    // been requested.
                                                    backendSettings.setMatchBackendFilters(true);
                                                    flips.disableForHosted();
                                                    accountSync.refresh();
                                                    hosted.forceReconnect();
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "ElbeLia backend-match ON: local flips "
                                                                    + "are disabled; only current backend-accepted "
                                                                    + "messages are shown."
                                                            )
                                                    );
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("off")
                                                .executes(context -> {
                                                    // Match mode off starts the local engine when the
                                                    // hosted feed is disabled or local fallback is on.
                                                    // With the feed enabled and fallback off, the engine
                                                    // stays as it was, for example still disabled from
                                                    // an earlier match-on.
                                                    backendSettings.setMatchBackendFilters(false);
                                                    if (!backendSettings.settings().enabled()
                                                            || backendSettings.settings().localFallback()) {
                                                        flips.start();
                                                    }
                                                    accountSync.refresh();
                                                    hosted.forceReconnect();
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "ElbeLia backend-match OFF: local "
                                                                    + "fallback may run according to backend settings."
                                                            )
                                                    );
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("flip")
                                .executes(context -> {
                                    // Queued with execute for the same reason as the dashboard
                                    // command. It uses the same toggle, so running the command
                                    // while the flip browser is open closes it.
                                    context.getSource().getClient().execute(() ->
                                            openFlip(
                                                    context.getSource().getClient(),
                                                    inbox,
                                                    flips,
                                                    hosted,
                                                    settingsManager,
                                                    quickBuySettings
                                            ));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("pause")
                                .executes(context -> {
                                    // Only the inbox's paused flag changes. The engines keep
                                    // finding flips.
                                    inbox.setPaused(true);
                                    context.getSource().sendFeedback(Component.literal("ElbeLia flip feed paused."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("resume")
                                .executes(context -> {
                                    inbox.setPaused(false);
                                    context.getSource().sendFeedback(Component.literal("ElbeLia flip feed resumed."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("clear")
                                .executes(context -> {
                                    // Clears the queue through the inbox. Accepted-flip history
                                    // has its own command, fliplog clear.
                                    inbox.clear();
                                    context.getSource().sendFeedback(Component.literal("ElbeLia flip queue cleared."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("quickbuy")
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            // The flow counters come from a static session on the
                                            // overlay, not from the settings manager whose enabled
                                            // flag is printed next to them.
                                            QuickBuySession.Snapshot flow =
                                                    QuickBuyOverlay.sessionStatus();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia auto-buy overlay is "
                                                    + (quickBuySettings.settings().enabled()
                                                    ? "enabled"
                                                    : "disabled")
                                                    + "; flow=" + flow.state()
                                                    + ", buy/confirm clicks="
                                                    + flow.buyClicks()
                                                    + "/" + flow.confirmClicks()
                                                    + ", timeouts=" + flow.timeouts()
                                                    + ", recoveries=" + flow.recoveries()
                                                    + "."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // This flag is separate from the auto-buy flag set by
                                            // the auto and autobuy subtrees, so each can be on
                                            // while the other is off.
                                            quickBuySettings.setEnabled(true);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia auto-buy overlay enabled. It remains limited "
                                                    + "to validated BIN buy/confirm controls."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            quickBuySettings.setEnabled(false);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia auto-buy overlay disabled."
                                            ));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("auto")
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            // Status is read from the auto-buy coordinator, while
                                            // the on/off commands below write through
                                            // quickBuySettings.setAutoBuyEnabled. The coordinator
                                            // and the settings manager are different objects.
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Java Auto Buy is " + (autoBuy.enabled() ? "ARMED" : "OFF") + "."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // Writes the same flag as autobuy on. Only the reply
                                            // text differs.
                                            quickBuySettings.setAutoBuyEnabled(true);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Java Auto Buy armed. It opens accepted /viewauction flips and clicks only validated BIN/confirm controls."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            quickBuySettings.setAutoBuyEnabled(false);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Java Auto Buy stopped."
                                            ));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("autobuy")
                                .executes(context -> {
                                    // Unlike auto, the bare autobuy literal runs on its own and
                                    // prints the coordinator's state plus a usage hint.
                                    context.getSource().sendFeedback(Component.literal(
                                            "ElbeLia Java Auto Buy is " + (autoBuy.enabled() ? "ARMED" : "OFF")
                                            + ". Use /elbelia autobuy on|off."
                                    ));
                                    return 1;
                                })
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // Same setter as auto on, so the two aliases cannot
                                            // get out of step.
                                            quickBuySettings.setAutoBuyEnabled(true);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Java Auto Buy armed."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            quickBuySettings.setAutoBuyEnabled(false);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Java Auto Buy stopped."
                                            ));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("chat")
                                .executes(context -> {
                                    // The bare chat command and chat status send identical text.
                                    // Both read enabled() from the current settings.
                                    context.getSource().sendFeedback(Component.literal(
                                            "ElbeLia chat flip alerts are "
                                            + (chatFlipSettings.settings().enabled() ? "enabled." : "disabled.")
                                    ));
                                    return 1;
                                })
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia chat flip alerts are "
                                                    + (chatFlipSettings.settings().enabled() ? "enabled." : "disabled.")
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("on")
                                        .executes(context -> {
                                            // Only the enabled flag is saved. Mode and per-field
                                            // toggles keep their values.
                                            chatFlipSettings.setEnabled(true);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia chat flip alerts enabled."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("off")
                                        .executes(context -> {
                                            chatFlipSettings.setEnabled(false);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia chat flip alerts disabled."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("compact")
                                        .executes(context -> {
                                            // Compact and detailed each set one Mode value, so
                                            // choosing one replaces the other.
                                            chatFlipSettings.setMode(
                                                    ChatFlipSettings.Mode.COMPACT
                                            );
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia chat alerts set to compact."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("detailed")
                                        .executes(context -> {
                                            chatFlipSettings.setMode(
                                                    ChatFlipSettings.Mode.DETAILED
                                            );
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia chat alerts set to detailed."
                                            ));
                                            return 1;
                                        }))
                                .then(toggle("fees", chatFlipSettings::setFees))
                                .then(toggle("evidence", chatFlipSettings::setEvidence))
                                .then(toggle("selltime", chatFlipSettings::setSellTime))
                                .then(toggle("uuid", chatFlipSettings::setAuctionId))
                                .then(toggle("category", chatFlipSettings::setCategory))
                                .then(toggle("rarity", chatFlipSettings::setRarity)))
                        .then(ClientCommands.literal("active")
                                .executes(context -> {
                                    // An empty query is what makes showActive use its "cheapest
                                    // overall" heading.
                                    showActive(context.getSource().getClient(), flips, "");
                                    return 1;
                                })
                                .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // The greedy query keeps spaces, so multi-word item
                                            // names reach the engine as one string.
                                            showActive(
                                                    context.getSource().getClient(),
                                                    flips,
                                                    StringArgumentType.getString(context, "query")
                                            );
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("price")
                                .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // price has no bare form. The parser refuses it
                                            // without a query, so showPrice always gets text.
                                            showPrice(
                                                    context.getSource().getClient(),
                                                    flips,
                                                    StringArgumentType.getString(context, "query")
                                            );
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("lowball")
                                .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // Looks up price history for the query and derives
                                            // suggested offers from it in showLowball.
                                            showLowball(
                                                    context.getSource().getClient(),
                                                    flips,
                                                    StringArgumentType.getString(context, "query")
                                            );
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("history")
                                .executes(context -> {
                                    // An empty string here selects the "(all items)" heading in
                                    // showHistory.
                                    showHistory(context.getSource().getClient(), flips, "");
                                    return 1;
                                })
                                .then(ClientCommands.argument("item_or_player", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // One free-text argument covers both item names and
                                            // player names. The engine's playerOrItemHistory
                                            // decides how it matches.
                                            showHistory(
                                                    context.getSource().getClient(),
                                                    flips,
                                                    StringArgumentType.getString(context, "item_or_player")
                                            );
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("lowstock")
                                .executes(context -> {
                                    // Always asks the engine for ten entries; the command takes no
                                    // count argument.
                                    showLowSupply(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("bazaar")
                                .executes(context -> {
                                    // Bazaar output is limited to three flips inside showBazaar.
                                    showBazaar(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("blacklist")
                                .then(ClientCommands.literal("list")
                                        .executes(context -> {
                                            // Joins the current exclude keywords with commas. An
                                            // empty list prints just the label.
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia blacklisted items: "
                                                    + String.join(", ", inbox.settings().excludeKeywords())
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // The greedy argument keeps spaces, so "enchanted
                                                    // book" is stored as one keyword.
                                                    String item = StringArgumentType.getString(context, "item");
                                                    // withExcludedKeyword builds a new settings value
                                                    // from the inbox's current one.
                                                    FlipSettings value = inbox.settings().withExcludedKeyword(item);
                                                    // The new settings are saved first and then pushed
                                                    // into the inbox, and both calls get the same value.
                                                    // Skipping the save would lose the keyword on
                                                    // restart. Skipping the update would leave the live
                                                    // queue unfiltered until the next settings push.
                                                    settingsManager.save(value);
                                                    inbox.updateSettings(value);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "Blacklisted " + item + ". Existing and future matching flips are filtered."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // Removal uses the same greedy text as add, so the
                                                    // entry must be typed as it was added.
                                                    String item = StringArgumentType.getString(context, "item");
                                                    // withoutExcludedKeyword returns a new value built
                                                    // from the current settings.
                                                    FlipSettings value = inbox.settings()
                                                            .withoutExcludedKeyword(item);
                                                    // Same save-then-update order as add, so the stored
                                                    // and live settings stay equal.
                                                    settingsManager.save(value);
                                                    inbox.updateSettings(value);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "Removed blacklist entry " + item + "."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> {
                                            // The rebuild starts from the inbox's live settings,
                                            // not from the saved file.
                                            FlipSettings old = inbox.settings();
                                            // Rebuilds the whole FlipSettings record from the
                                            // current one. Only two things change: the first
                                            // argument, which becomes the current version, and the
                                            // exclude-keyword list, which becomes empty. Every
                                            // other component is copied across. A component added
                                            // to FlipSettings must also be added to this call.
                                            // validated() is applied before the value is saved.
                                            FlipSettings value = new FlipSettings(
                                                    FlipSettings.CURRENT_VERSION,
                                                    old.minimumNetProfit(),
                                                    old.minimumRoiPercent(),
                                                    old.maximumPurchasePrice(),
                                                    old.minimumEstimatedWorth(),
                                                    old.maximumAgeSeconds(),
                                                    old.saleFeeRate(),
                                                    old.queueSize(),
                                                    old.duplicateWindowSeconds(),
                                                    old.perItemCooldownSeconds(),
                                                    old.minimumConfidencePercent(),
                                                    old.maximumRiskPercent(),
                                                    old.minimumSoldSamples(),
                                                    old.minimumSalesPerDay(),
                                                    old.maximumVolatilityPercent(),
                                                    old.exactMatchingOnly(),
                                                    old.blockHighCompetition(),
                                                    old.includeKeywords(),
                                                    List.of(),
                                                    old.allowActiveMarketBootstrap(),
                                                    old.maximumEstimatedSellHours(),
                                                    old.categories(),
                                                    old.rarities()
                                            ).validated();
                                            // The validated value is what gets saved and then
                                            // pushed to the inbox.
                                            settingsManager.save(value);
                                            inbox.updateSettings(value);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia item blacklist cleared."
                                            ));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("playerfilter")
                                .then(ClientCommands.literal("list")
                                        .executes(context -> {
                                            // Blocked auctioneers live in the engine, not in
                                            // FlipSettings. This list and the blacklist above are
                                            // separate.
                                            context.getSource().sendFeedback(Component.literal(
                                                    "Blocked auctioneers: "
                                                    + String.join(", ", flips.blockedPlayers())
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("player", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    String value = StringArgumentType.getString(
                                                            context,
                                                            "player"
                                                    );
                                                    // Passed straight to the engine. Unlike blacklist
                                                    // changes, nothing goes through FlipSettingsManager
                                                    // or the inbox here.
                                                    flips.blockPlayer(value);
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "Blocked auctions from " + value
                                                            )
                                                    );
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("player", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    String value = StringArgumentType.getString(
                                                            context,
                                                            "player"
                                                    );
                                                    // The engine receives the name as typed; how it
                                                    // matches names is up to unblockPlayer.
                                                    flips.unblockPlayer(value);
                                                    context.getSource().sendFeedback(
                                                            Component.literal(
                                                                    "Unblocked auctions from " + value
                                                            )
                                                    );
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("replay")
                                .executes(context -> {
                                    // Replay reads the inbox's accepted history and prints at most
                                    // ten entries.
                                    showReplay(context.getSource().getClient(), inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("session")
                                .executes(context -> {
                                    // Prints totals from the inbox's session summary and stats.
                                    showSession(context.getSource().getClient(), inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("queue")
                                .executes(context -> {
                                    // Prints the current queue with its sort order and paused
                                    // state.
                                    showQueue(context.getSource().getClient(), inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("fliplog")
                                .executes(context -> {
                                    // The empty query is passed straight to searchDecisions; the
                                    // bare command lists the newest decisions the inbox returns
                                    // for that.
                                    showFlipSearch(context.getSource().getClient(), inbox, "");
                                    return 1;
                                })
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> {
                                            // Brigadier picks a matching literal child over an
                                            // argument, so "fliplog clear" always clears history
                                            // and can never search for the text "clear".
                                            inbox.clearHistory();
                                            context.getSource().sendFeedback(Component.literal("ElbeLia accepted-flip history cleared."));
                                            return 1;
                                        }))
                                .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // Any other text goes to the search helper as one
                                            // greedy query.
                                            showFlipSearch(context.getSource().getClient(), inbox, StringArgumentType.getString(context, "query"));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("sort")
                                .then(sort("quality", FlipInbox.Sort.QUALITY, inbox))
                                .then(sort("profit", FlipInbox.Sort.NET_PROFIT, inbox))
                                .then(sort("roi", FlipInbox.Sort.ROI, inbox))
                                .then(sort("fastest", FlipInbox.Sort.FASTEST_SALE, inbox))
                                .then(sort("safe", FlipInbox.Sort.LOWEST_RISK, inbox))
                                .then(sort("newest", FlipInbox.Sort.NEWEST, inbox)))
                        .then(ClientCommands.literal("ranking")
                                .then(ranking("balanced", FlipRankingSettings.balanced(), rankingSettings, inbox))
                                .then(ranking("profit", FlipRankingSettings.profit(), rankingSettings, inbox))
                                .then(ranking("liquid", FlipRankingSettings.liquid(), rankingSettings, inbox))
                                .then(ranking("safe", FlipRankingSettings.safe(), rankingSettings, inbox)))
                        .then(ClientCommands.literal("finders")
                                .executes(context -> {
                                    // Finder counters, latency percentiles and sale-cache figures
                                    // all come from one diagnostics snapshot.
                                    showFinders(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("dismiss")
                                .then(ClientCommands.argument("auction_uuid", StringArgumentType.word())
                                        .executes(context -> {
                                            // A word() token is used, so a UUID with hyphens
                                            // parses, but quoted or spaced input does not.
                                            String id = StringArgumentType.getString(context, "auction_uuid");
                                            // dismiss reports whether a queued flip was removed.
                                            // That result picks both the reply and the 1 or 0
                                            // return code.
                                            boolean removed = inbox.dismiss(id);
                                            context.getSource().sendFeedback(Component.literal(
                                                    removed ? "Removed flip from queue." : "No queued flip matched that UUID."
                                            ));
                                            return removed ? 1 : 0;
                                        })))
                        .then(ClientCommands.literal("leaderboard")
                                .executes(context -> {
                                    // Ranks the accepted history two ways, by profit and by sales
                                    // per day.
                                    showLeaderboard(context.getSource().getClient(), inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("filters")
                                .executes(context -> {
                                    // Shows the live inbox settings and any audit warnings.
                                    showFilters(context.getSource().getClient(), inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("diagnose")
                                .executes(context -> {
                                    // diagnose and doctor call the same helper, so they always
                                    // print the same report.
                                    showDiagnostics(context.getSource().getClient(), flips, inbox);
                                    return 1;
                                })
                                .then(ClientCommands.literal("reset")
                                        .executes(context -> {
                                            // Only the diagnostic window resets. Cumulative
                                            // counters shown elsewhere are not cleared by this
                                            // call.
                                            flips.resetDiagnosticWindow();
                                            context.getSource().sendFeedback(Component.literal("ElbeLia diagnostic window reset."));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("doctor")
                                .executes(context -> {
                                    showDiagnostics(context.getSource().getClient(), flips, inbox);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("telemetry")
                                .executes(context -> {
                                    // Shows HTTP, rate-limit and latency counters from the
                                    // engine's diagnostics.
                                    showTelemetry(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("network")
                                .executes(context -> {
                                    // Shows network counters, latency percentiles and snapshot
                                    // consistency figures.
                                    showNetwork(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("events")
                                .executes(context -> {
                                    // Shows up to eight entries from the engine's event log.
                                    showEvents(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("rejected")
                                .executes(context -> {
                                    // Shows up to eight recent rejections from the local finder.
                                    showRejected(context.getSource().getClient(), flips);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("reconnect")
                                .executes(context -> {
                                    // Local and hosted reconnects are requested together; neither
                                    // waits for the other.
                                    flips.forceReconnect();
                                    hosted.forceReconnect();
                                    context.getSource().sendFeedback(Component.literal("ElbeLia local and hosted reconnect requested."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("reset")
                                .executes(context -> {
                                    // reset returns the default settings it saved, and that value
                                    // is pushed to the inbox so the live queue matches the file.
                                    FlipSettings value = settingsManager.reset();
                                    inbox.updateSettings(value);
                                    context.getSource().sendFeedback(Component.literal("ElbeLia filters reset to safe defaults."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("preset")
                                .then(preset("beginner", FlipPreset.BEGINNER, settingsManager, inbox))
                                .then(preset("balanced", FlipPreset.BALANCED, settingsManager, inbox))
                                .then(preset("aggressive", FlipPreset.AGGRESSIVE, settingsManager, inbox))
                                .then(preset("diagnostic", FlipPreset.DIAGNOSTIC, settingsManager, inbox)))
                        .then(ClientCommands.literal("help")
                                .executes(context -> {
                                    // Prints two fixed help lines.
                                    showHelp(context.getSource().getClient());
                                    return 1;
                                }))
                        .then(ClientCommands.literal("export")
                                .executes(context -> {
                                    // Both exports share one try block. If the bazaar export fails
                                    // after the auction export succeeded, the player sees only the
                                    // generic error and the created auction file's path is not
                                    // reported.
                                    try {
                                        // A relative path, resolved against the game's working
                                        // directory.
                                        Path directory = Path.of("config", "elbelia", "exports");
                                        // Each export returns the path it wrote, and that path is
                                        // echoed in the reply.
                                        Path path = flips.exportAuctionHistory(directory);
                                        Path bazaar = flips.exportBazaarHistory(directory);
                                        context.getSource().sendFeedback(Component.literal(
                                                "ElbeLia exports created: " + path + " and " + bazaar
                                        ));
                                        return 1;
                                    } catch (Exception error) {
                                        // The exception is dropped and a fixed message is shown
                                        // instead, so the cause is not printed.
                                        context.getSource().sendError(Component.literal(
                                                "ElbeLia could not export the local archive."
                                        ));
                                        // 0 marks the failed export to Brigadier.
                                        return 0;
                                    }
                                }))
                        .then(ClientCommands.literal("discord")
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            // The counters come from the notifier, while the
                                            // configured and mention flags come from the settings
                                            // manager.
                                            DiscordFlipNotifier.Status state = discordNotifier.status();
                                            // configured() alone decides whether "configured" or
                                            // "disabled" is printed.
                                            String configured = discordSettings.settings().configured()
                                                    ? "configured"
                                                    : "disabled";
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Discord " + configured
                                                            + ": " + state.sent() + " sent, "
                                                            + state.queued() + " queued, "
                                                            + state.failed() + " failed, @everyone "
                                                            + (discordSettings.settings().mentionEveryone()
                                                            ? "on" : "off") + "."
                                            ));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("set")
                                        .then(ClientCommands.argument(
                                                        "webhook_url",
                                                        StringArgumentType.greedyString()
                                                )
                                                .executes(context -> {
                                                    try {
                                                        // configure signals a bad URL by throwing. Any
                                                        // exception is turned into the invalid-URL reply and
                                                        // a 0 result.
                                                        discordSettings.configure(
                                                                StringArgumentType.getString(
                                                                        context,
                                                                        "webhook_url"
                                                                )
                                                        );
                                                        // The reply never echoes the URL, so the webhook
                                                        // token does not land in the chat log.
                                                        context.getSource().sendFeedback(Component.literal(
                                                                "ElbeLia Discord webhook saved locally. The "
                                                                        + "token will not be printed."
                                                        ));
                                                        return 1;
                                                    } catch (Exception ignored) {
                                                        // The exception detail is discarded, so every
                                                        // failure reads as an invalid URL.
                                                        context.getSource().sendError(Component.literal(
                                                                "That is not a valid Discord webhook URL."
                                                        ));
                                                        return 0;
                                                    }
                                                })))
                                .then(ClientCommands.literal("test")
                                        .executes(context -> {
                                            // enqueueTest returns false when nothing could be
                                            // queued. That result drives both the reply and the 1
                                            // or 0 return code.
                                            boolean queued = discordNotifier.enqueueTest();
                                            context.getSource().sendFeedback(Component.literal(
                                                    queued ? "ElbeLia Discord test queued."
                                                            : "Configure a webhook first."
                                            ));
                                            return queued ? 1 : 0;
                                        }))
                                .then(ClientCommands.literal("mentions")
                                        .then(ClientCommands.literal("on")
                                                .executes(context -> {
                                                    // Only the mention flag is saved. Webhook and queue
                                                    // are untouched.
                                                    discordSettings.setMentionEveryone(true);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "Discord @everyone mentions enabled for flips."
                                                    ));
                                                    return 1;
                                                }))
                                        .then(ClientCommands.literal("off")
                                                .executes(context -> {
                                                    // Clearing the flag affects later notifications
                                                    // only.
                                                    discordSettings.setMentionEveryone(false);
                                                    context.getSource().sendFeedback(Component.literal(
                                                            "Discord @everyone mentions disabled."
                                                    ));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("disable")
                                        .executes(context -> {
                                            // disable covers both turning alerts off and removing
                                            // the stored webhook, as the reply states.
                                            discordSettings.disable();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "ElbeLia Discord alerts disabled and local webhook removed."
                                            ));
                                            return 1;
                                        }))
                        )
                        .then(ClientCommands.literal("debug")
                                .executes(context -> {
                                    // Only points to the dashboard; nothing is toggled.
                                    context.getSource().sendFeedback(Component.literal(
                                            "ElbeLia diagnostics are available in the dashboard."
                                    ));
                                    return 1;
                                }))));
    }

    /**
     * Builds one preset literal with its preset value bound when the tree is built. applyPreset
     * returns the settings it produced, and that same value goes to the inbox, so the live queue
     * matches what the manager stored.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> preset(
            String name,
            FlipPreset preset,
            FlipSettingsManager manager,
            FlipInbox inbox
    ) {
        return ClientCommands.literal(name).executes(context -> {
            FlipSettings value = manager.applyPreset(preset);
            inbox.updateSettings(value);
            context.getSource().sendFeedback(Component.literal("ElbeLia " + name + " preset applied."));
            return 1;
        });
    }

    /**
     * Builds "name on" and "name off" children for one chat-alert field. There is no bare form, so
     * "chat fees" alone fails to parse. The Consumer<Boolean> receives boxed true or false, and
     * the reply uses the literal name, for example "ElbeLia chat fees enabled."
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> toggle(
            String name,
            Consumer<Boolean> setter
    ) {
        return ClientCommands.literal(name)
                .then(ClientCommands.literal("on")
                        .executes(context -> {
                            setter.accept(true);
                            context.getSource().sendFeedback(Component.literal("ElbeLia chat "
                                    + name + " enabled."));
                            return 1;
                        }))
                .then(ClientCommands.literal("off")
                        .executes(context -> {
                            setter.accept(false);
                            context.getSource().sendFeedback(Component.literal("ElbeLia chat "
                                    + name + " disabled."));
                            return 1;
                        }));
    }

    /**
     * Changes only the inbox's sort order. Ranking weights stay as set by the ranking subtree.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> sort(
            String name,
            FlipInbox.Sort sort,
            FlipInbox inbox
    ) {
        return ClientCommands.literal(name).executes(context -> {
            inbox.setSort(sort);
            context.getSource().sendFeedback(Component.literal(
                    "ElbeLia queue sorted by " + name + "."
            ));
            return 1;
        });
    }

    /**
     * Each literal carries one fixed FlipRankingSettings value, created when the tree is built by
     * the balanced(), profit(), liquid() or safe() factory.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> ranking(
            String name,
            FlipRankingSettings value,
            FlipRankingSettingsManager manager,
            FlipInbox inbox
    ) {
        // The value returned by manager.set, not the argument, is passed to the inbox. The sort is
        // also forced to QUALITY, overriding any sort chosen with /elbelia sort.
        return ClientCommands.literal(name).executes(context -> {
            inbox.updateRankingSettings(manager.set(value));
            inbox.setSort(FlipInbox.Sort.QUALITY);
            context.getSource().sendFeedback(Component.literal(
                    "ElbeLia " + name + " ranking weights applied."
            ));
            return 1;
        });
    }

    /**
     * The current screen is passed as the dashboard's parent. Calling this while a dashboard is
     * already open stacks a new dashboard on top of it.
     */
    private static void open(
            Minecraft client,
            GitHubReleaseUpdater updater,
            IndependentFlipEngine flips,
            FlipInbox inbox,
            HostedFlipClient hosted,
            FlipSettingsManager settingsManager,
            QuickBuySettingsManager quickBuySettings,
            LocalTelemetryProvider telemetry
    ) {
        client.setScreen(new ElbeLiaDashboard(
                client.screen,
                updater,
                flips,
                inbox,
                hosted,
                settingsManager,
                quickBuySettings,
                telemetry
        ));
    }

    /**
     * Toggles the flip browser for both the key mapping and the flip command. When the browser is
     * on screen it is closed; any other screen, or none, gets a new browser with that screen as
     * its parent.
     */
    private static void openFlip(
            Minecraft client,
            FlipInbox inbox,
            IndependentFlipEngine flips,
            HostedFlipClient hosted,
            FlipSettingsManager settingsManager,
            QuickBuySettingsManager quickBuySettings
    ) {
        // Only the flip browser itself counts as "open". With the dashboard showing, a press opens
        // the browser over the dashboard instead of closing anything.
        if (client.screen instanceof FlipBrowserScreen) {
            // onClose is left to the browser, so it decides which screen follows.
            client.screen.onClose();
        } else {
            client.setScreen(new FlipBrowserScreen(
                    client.screen,
                    inbox,
                    flips,
                    hosted,
                    settingsManager,
                    quickBuySettings
            ));
        }
    }

    /**
     * "#,##0" prints whole numbers with the default locale's grouping and no decimals. Fractions
     * round half-even, so 1234.5 gives 1,234 and a sales rate of 3.6 gives 4. DecimalFormat is not
     * synchronized, so this shared instance should only be used from one thread.
     */
    private static final DecimalFormat COINS = new DecimalFormat("#,##0");

    /**
     * Asks the engine for at most eight auctions. The printed count is the size of that returned
     * list, so it never exceeds 8 even when more auctions match.
     */
    private static void showActive(Minecraft client, IndependentFlipEngine flips, String query) {
        List<HypixelAuction> values = flips.activeAuctions(query, 8);
        chat(client, "§b[ElbeLia] §fActive BINs " + (query.isBlank() ? "(cheapest overall)" : "matching §e" + query) + "§7: " + values.size());
        for (HypixelAuction value : values) {
            chat(client, "§7" + value.itemName() + " §a" + COINS.format(value.startingBid()) + " §8• §b/viewauction " + value.uuid());
        }
    }

    /**
     * Up to five matching price views. An empty result prints one error line and stops before the
     * heading.
     */
    private static void showPrice(Minecraft client, IndependentFlipEngine flips, String query) {
        List<MarketSaleHistory.PriceView> values = flips.priceHistory(query, 5);
        if (values.isEmpty()) {
            chat(client, "§b[ElbeLia] §cNo completed-sale history matches " + query);
            return;
        }
        chat(client, "§b[ElbeLia] §fVerified price history for §e" + query);
        for (MarketSaleHistory.PriceView value : values) {
            MarketSaleHistory.Stats s = value.stats();
            // Keys longer than 42 characters are shortened by shortKey. freshnessHours goes
            // through formatHours, so 0.25 hours prints as "15m ago".
            chat(client, "§7" + shortKey(value.exactKey()) + " §8• n=" + s.soldSamples()
                    + " §8• median §a" + COINS.format(s.median())
                    + " §8• avg §a" + COINS.format(s.robustMean())
                    + " §8• q25 §e" + COINS.format(s.lowerQuartile())
                    + " §8• newest " + formatHours(s.freshnessHours()) + " ago");
        }
    }

    /**
     * At most eight sales. As in showActive, the count shown is the returned list's size. Seller
     * and buyer go through shortId, so null or blank values print "unknown".
     */
    private static void showHistory(Minecraft client, IndependentFlipEngine flips, String query) {
        List<MarketSaleHistory.SaleView> values = flips.playerOrItemHistory(query, 8);
        chat(client, "§b[ElbeLia] §fRecent verified sales " + (query.isBlank() ? "(all items)" : "matching §e" + query) + "§7: " + values.size());
        for (MarketSaleHistory.SaleView value : values) {
            chat(client, "§7" + shortKey(value.exactKey()) + " §a" + COINS.format(value.price())
                    + " §8• seller " + shortId(value.seller()) + " • buyer " + shortId(value.buyer()));
        }
    }

    /**
     * Uses only the first price view for the query. The conservative value is the smallest of
     * lower quartile, recent lower quartile and robust mean, and the two offers are 78% and 84% of
     * it.
     */
    private static void showLowball(Minecraft client, IndependentFlipEngine flips, String query) {
        List<MarketSaleHistory.PriceView> values = flips.priceHistory(query, 1);
        if (values.isEmpty()) {
            chat(client, "§b[ElbeLia] §cNo verified history for lowball item " + query);
            return;
        }
        MarketSaleHistory.PriceView value = values.getFirst();
        MarketSaleHistory.Stats s = value.stats();
        // Taking the minimum keeps the base at the lowest of the three views. With quartile
        // 1,000,000, recent quartile 950,000 and mean 1,100,000, the conservative value is
        // 950,000.
        long conservative = Math.min(s.lowerQuartile(), Math.min(s.recentLowerQuartile(), s.robustMean()));
        // Math.round on the double product gives a long. Continuing the example, 950,000 × 0.78
        // gives a quick offer of 741,000.
        long quickOffer = Math.round(conservative * 0.78);
        // The same example gives a patient offer of 950,000 × 0.84 = 798,000, so the range printed
        // below runs from 741,000 to 798,000.
        long patientOffer = Math.round(conservative * 0.84);
        chat(client, "§b[ElbeLia Lowball] §f" + shortKey(value.exactKey()));
        chat(client, "§7Verified conservative value §a" + COINS.format(conservative)
                + " §8• samples " + s.soldSamples()
                + " • sales/day " + COINS.format(s.salesPerDay()));
        chat(client, "§7Suggested offer §e" + COINS.format(quickOffer)
                + "§7–§e" + COINS.format(patientOffer)
                + " §8(before negotiation; inspect modifiers manually)");
    }

    /**
     * The heading always prints. When lowSupply(10) returns nothing, no rows follow it.
     */
    private static void showLowSupply(Minecraft client, IndependentFlipEngine flips) {
        chat(client, "§b[ElbeLia] §fLowest-supply active item IDs");
        for (IndependentFlipEngine.LowSupply value : flips.lowSupply(10)) {
            chat(client, "§7" + value.itemName() + " §8• " + value.listings()
                    + " listed • floor §a" + COINS.format(value.lowestPrice()));
        }
    }

    /**
     * Asks for three flips. The heading is printed before the empty check, so an empty result
     * still shows the heading followed by the warming-up note.
     */
    private static void showBazaar(Minecraft client, IndependentFlipEngine flips) {
        List<BazaarTracker.Flip> values = flips.topBazaarFlips(3);
        chat(client, "§b[ElbeLia] §fTop 3 official Bazaar order flips after 1.25% tax");
        for (BazaarTracker.Flip value : values) {
            chat(client, "§7" + value.productId() + " §8• buy §e" + COINS.format(value.orderBuyPrice())
                    + " §8• sell §a" + COINS.format(value.orderSellPrice())
                    + " §8• profit/unit §a" + COINS.format(value.profitPerUnit())
                    + " §8• volume " + value.matchedVolume());
        }
        if (values.isEmpty()) {
            chat(client, "§7Bazaar data is still warming up or no positive taxed spread exists.");
        }
    }

    /**
     * describe and warnings both read the inbox's live settings, not the saved file.
     */
    private static void showFilters(Minecraft client, FlipInbox inbox) {
        chat(client, "§b[ElbeLia] §fActive filters");
        chat(client, "§7" + FlipSettingsAudit.describe(inbox.settings()));
        List<String> warnings = FlipSettingsAudit.warnings(inbox.settings());
        if (warnings.isEmpty()) {
            chat(client, "§aNo restrictive-setting warnings.");
        } else {
            for (String warning : warnings) {
                chat(client, "§eWarning: " + warning);
            }
        }
    }

    /**
     * Combines three snapshots (engine status, engine diagnostics and inbox stats) into one
     * multi-line report, each taken by a separate call.
     */
    private static void showDiagnostics(
            Minecraft client,
            IndependentFlipEngine flips,
            FlipInbox inbox
    ) {
        IndependentFlipEngine.Status s = flips.status();
        IndependentFlipEngine.Diagnostics d = flips.diagnostics();
        FlipInbox.Stats q = inbox.stats();
        chat(client, "§b[ElbeLia diagnostics] §f" + s.state() + " • " + s.message());
        // The queue figure is the size of inbox.top(), while received and found come from the
        // status snapshot.
        chat(client, "§7received=" + s.auctions()
                + " evaluated=" + d.evaluatedAuctions()
                + " found=" + s.opportunities()
                + " queue=" + inbox.top().size()
                + " pageQueue=" + d.pageQueueSize());
        chat(client, "§7latency request/parse/price/deliver="
                + d.requestLatencyMillis() + "/"
                + d.parseLatencyMillis() + "/"
                + d.pricingLatencyMillis() + "/"
                + d.deliveryLatencyMillis() + " ms");
        // Each timestamp goes through age(), so a zero or negative timestamp prints "never".
        chat(client, "§7lastAuction=" + age(d.lastAuctionAt())
                + " lastFlip=" + age(d.lastFlipAt())
                + " reconnects=" + d.reconnectAttempts()
                + " failures=" + d.consecutiveFailures()
                + " malformed=" + d.malformedResponses());
        chat(client, "§7lastResponse=" + age(d.lastResponseAt())
                + " snapshotAdvance=" + age(d.lastSnapshotAdvanceAt())
                + " HTTP 200/429/errors=" + d.httpSuccesses()
                + "/" + d.httpRateLimits() + "/" + d.httpErrors());
        chat(client, "§7poll active=" + d.pollActive()
                + " age=" + d.currentPollMillis() + "ms"
                + " watchdogRecoveries=" + d.stalledPollRecoveries()
                + " retries=" + d.requestRetries());
        chat(client, "§7network p50/p95/max="
                + d.networkP50Millis() + "/" + d.networkP95Millis()
                + "/" + d.networkMaxMillis() + "ms"
                + " inFlight=" + d.networkInFlight()
                + " pages=" + d.completedPages() + "/" + d.expectedPages());
        // The explained share uses Locale.ROOT with one decimal, so 87.46 prints as 87.5%.
        chat(client, "§7finder rejections: §e" + d.cumulativeRejections()
                + "§7 • explained=" + String.format(
                Locale.ROOT,
                "%.1f%%",
                d.explainedRejectionPercent()
        ) + " • inbox filtered=" + q.filtered()
                + " duplicate=" + q.duplicates()
                + " stale=" + q.stale());
        // The error line is skipped entirely when lastError is blank.
        if (!s.lastError().isBlank()) {
            chat(client, "§cLast error: " + s.lastError());
        }
        // Prints every audit warning, one line each. An empty list prints nothing here, unlike
        // showFilters, which prints an all-clear line.
        for (String warning : FlipSettingsAudit.warnings(inbox.settings())) {
            chat(client, "§eFilter warning: " + warning);
        }
    }

    /**
     * Finder telemetry and sale-cache stats are both taken from the same diagnostics snapshot, so
     * the two lines describe one moment.
     */
    private static void showFinders(Minecraft client, IndependentFlipEngine flips) {
        IndependentFlipEngine.Diagnostics d = flips.diagnostics();
        FinderTelemetry.Snapshot f = d.finderTelemetry();
        MarketSaleHistory.CacheStats cache = d.saleCache();
        chat(client, "§b[ElbeLia finders] §7evaluated=" + f.evaluated()
                + " accepted=" + f.accepted()
                + " agreement=" + f.agreementAccepted()
                + " repeated-blocks=" + f.repeatedBlocks()
                + " price-refreshes=" + f.priceRefreshes());
        // Five latency figures with three decimals and Locale.ROOT, so 0.1234 ms prints as 0.123.
        chat(client, "§7local finder p50/p90/p95/p99/worst="
                + String.format(Locale.ROOT, "%.3f/%.3f/%.3f/%.3f/%.3fms",
                f.p50Millis(), f.p90Millis(), f.p95Millis(), f.p99Millis(), f.worstMillis())
                + " tracked-repeat-keys=" + f.trackedRepeatedKeys());
        // acceptedBySource() is concatenated as-is, so the text is whatever that value's toString
        // produces.
        chat(client, "§7accepted by source=" + f.acceptedBySource());
        // The hit rate uses one decimal, so 93.25 prints as 93.3%. The hit and miss counts are
        // printed separately next to it.
        chat(client, "§7sale-cache hits/misses=" + cache.hits() + "/" + cache.misses()
                + " hit-rate=" + String.format(Locale.ROOT, "%.1f%%", cache.hitPercent())
                + " entries=" + cache.entries()
                + " invalidations=" + cache.invalidations());
    }

    /**
     * At most eight rejections. The reason code is turned into text by the finder's static
     * reasonText.
     */
    private static void showRejected(Minecraft client, IndependentFlipEngine flips) {
        List<IndependentFlipFinder.Rejected> values = flips.recentRejections(8);
        chat(client, "§b[ElbeLia] §fRecent rejected auctions: " + values.size());
        for (IndependentFlipFinder.Rejected value : values) {
            chat(client, "§7" + value.itemName() + " §8• §e"
                    + IndependentFlipFinder.reasonText(value.reason())
                    + " §8• " + COINS.format(value.purchasePrice()));
        }
    }

    /**
     * Both lines are fixed strings, so adding or renaming a subcommand needs a matching edit here.
     */
    private static void showHelp(Minecraft client) {
        chat(client, "§b[ElbeLia] §fCommands: status, backend [status|connect|url|match], flip, active [query], history [query], price <item>, chat [on|off], quickbuy [status|on|off], autobuy [on|off]");
        chat(client, "§7filters, diagnose [reset], finders, ranking <balanced|profit|liquid|safe>, sort <quality|profit|roi|fastest|safe|newest>");
    }

    /**
     * Turns a past epoch-millisecond timestamp into a short "… ago" label. Zero or negative means
     * the event never happened. A timestamp at or after now is clamped to 0 and prints "0ms ago".
     * Integer division truncates: 999 ms gives "999ms ago", 59,999 ms gives "59s ago", 60,000 ms
     * gives "1m ago", and two hours gives "120m ago", since there is no hour unit.
     */
    private static String age(long epochMillis) {
        if (epochMillis <= 0) return "never";
        long millis = Math.max(0, System.currentTimeMillis() - epochMillis);
        if (millis < 1_000) return millis + "ms ago";
        if (millis < 60_000) return (millis / 1_000) + "s ago";
        return (millis / 60_000) + "m ago";
    }

    /**
     * NaN or infinite input prints "unknown". Under one hour the value is shown as rounded
     * minutes, so 0.5 gives "30m" and 0.999 rounds to "60m". From one hour up, one decimal is kept
     * with Locale.ROOT, so 1.25 gives "1.3h" and 1.5 gives "1.5h".
     */
    private static String formatHours(double hours) {
        if (!Double.isFinite(hours)) return "unknown";
        if (hours < 1) return Math.round(hours * 60) + "m";
        return String.format(Locale.ROOT, "%.1fh", hours);
    }

    /**
     * Byte counts use COINS grouping. The reset time goes through age(), which measures time since
     * the value, so a reset time at or after now prints "0ms ago".
     */
    private static void showTelemetry(Minecraft client, IndependentFlipEngine flips) {
        IndependentFlipEngine.Diagnostics d = flips.diagnostics();
        chat(client, "§b[ElbeLia telemetry] §fHTTP 200=" + d.httpSuccesses()
                + " 429=" + d.httpRateLimits() + " errors=" + d.httpErrors()
                + " bytes=" + COINS.format(d.responseBytes()));
        chat(client, "§7rate limit=" + d.rateLimitRemaining() + "/" + d.rateLimitLimit()
                + " reset=" + age(d.rateLimitResetAt())
                + " pageQueue=" + d.pageQueueSize()
                + " overlapSkips=" + d.scanOverlapSkips()
                + " retries=" + d.requestRetries()
                + " watchdog=" + d.stalledPollRecoveries());
        chat(client, "§7request/parse/price/delivery="
                + d.requestLatencyMillis() + "/" + d.parseLatencyMillis()
                + "/" + d.pricingLatencyMillis() + "/" + d.deliveryLatencyMillis() + "ms");
    }

    /**
     * Reads network, retry-budget and snapshot-consistency counters from one diagnostics snapshot.
     */
    private static void showNetwork(Minecraft client, IndependentFlipEngine flips) {
        IndependentFlipEngine.Diagnostics d = flips.diagnostics();
        chat(client, "§b[ElbeLia network] §7attempts=" + d.networkAttempts()
                + " timeouts=" + d.networkTimeouts()
                + " cancelled=" + d.networkCancellations()
                + " transport=" + d.networkTransportErrors());
        chat(client, "§7HTTP 4xx/5xx=" + d.network4xx() + "/" + d.network5xx()
                + " latency p50/p95/max=" + d.networkP50Millis() + "/"
                + d.networkP95Millis() + "/" + d.networkMaxMillis() + "ms");
        chat(client, "§7in-flight/peak=" + d.networkInFlight()
                + "/" + d.networkPeakInFlight()
                + " retry budget=" + d.retryBudgetRemaining()
                + " exhausted=" + d.retryBudgetExhausted());
        chat(client, "§7snapshot duplicate/stale/mixed="
                + d.duplicateSnapshots() + "/" + d.staleSnapshots()
                + "/" + d.mixedSnapshots()
                + " pages=" + d.completedPages() + "/" + d.expectedPages());
    }

    /**
     * Keeps the first eight events in the order events() returns them. The header's count is the
     * size of that trimmed list.
     */
    private static void showEvents(Minecraft client, IndependentFlipEngine flips) {
        List<EngineEventLog.Event> events = flips.diagnostics().events().stream()
                .limit(8)
                .toList();
        chat(client, "§b[ElbeLia events] §fMost recent network/scan events: "
                + events.size());
        for (EngineEventLog.Event event : events) {
            chat(client, "§7" + event.level() + " §8• §e" + event.component()
                    + " §8• §7" + event.message());
        }
    }

    /**
     * The first ten entries of the inbox's history, in the order history() returns them.
     */
    private static void showReplay(Minecraft client, FlipInbox inbox) {
        List<FlipOpportunity> values = inbox.history().stream().limit(10).toList();
        chat(client, "§b[ElbeLia] §fLast accepted flips: " + values.size());
        for (FlipOpportunity value : values) {
            chat(client, "§7" + value.itemName() + " §a+" + COINS.format(value.netProfit())
                    + " §8• §b/viewauction " + value.auctionId());
        }
    }

    /**
     * The same history list is sorted twice in separate streams, descending by net profit and then
     * by sales per day, and each shows the top five. Stream sorting leaves the source list as it
     * was, and equal keys keep their history order because the sort is stable.
     */
    private static void showLeaderboard(Minecraft client, FlipInbox inbox) {
        List<FlipOpportunity> history = inbox.history();
        chat(client, "§b[ElbeLia] §fMost-profit accepted flips");
        history.stream().sorted(Comparator.comparingLong(FlipOpportunity::netProfit).reversed()).limit(5)
                .forEach(value -> chat(client, "§7" + value.itemName() + " §a+" + COINS.format(value.netProfit())));
        chat(client, "§b[ElbeLia] §fHighest verified buy speed");
        history.stream().sorted(Comparator.comparingDouble(FlipOpportunity::salesPerDay).reversed()).limit(5)
                .forEach(value -> chat(client, "§7" + value.itemName() + " §a" + COINS.format(value.salesPerDay()) + " sales/day"));
    }

    /**
     * Session totals come from sessionSummary() and the queue and history sizes from stats(), two
     * separate reads.
     */
    private static void showSession(Minecraft client, FlipInbox inbox) {
        FlipInbox.SessionSummary s = inbox.sessionSummary();
        FlipInbox.Stats q = inbox.stats();
        // Profit figures use COINS, so an average of 12,345.6 prints as 12,346.
        chat(client, "§b[ElbeLia session] §fAccepted=" + s.accepted() + " queue=" + q.queueSize() + " history=" + q.historySize());
        chat(client, "§7Expected total/average/best §a" + COINS.format(s.totalExpectedProfit()) + " / " + COINS.format(s.averageExpectedProfit()) + " / " + COINS.format(s.bestExpectedProfit()));
        // The three averages share one Locale.ROOT format with one decimal each, and the percent
        // sign follows only the last value.
        chat(client, "§7Average ROI/confidence/risk=" + String.format(Locale.ROOT, "%.1f/%.1f/%.1f%%", s.averageRoi(), s.averageConfidence(), s.averageRisk()) + " • sold/active models=" + s.completedSaleFlips() + "/" + s.activeMarketFlips());
    }

    /**
     * inbox.top() is called once for the count and again for the listing, so the two can differ if
     * the queue changes in between. Only the first ten are listed.
     */
    private static void showQueue(Minecraft client, FlipInbox inbox) {
        chat(client, "§b[ElbeLia queue] §f" + inbox.top().size() + " flips • sort=" + inbox.sort() + (inbox.paused() ? " • PAUSED" : ""));
        inbox.top().stream().limit(10).forEach(value -> chat(client, "§7" + value.itemName() + " §a+" + COINS.format(value.netProfit()) + " §8• §b/viewauction " + value.auctionId()));
    }

    private static void showFlipSearch(Minecraft client, FlipInbox inbox, String query) {
        // Up to ten decisions matching the query. The rejected count is derived, so ten results
        // with seven accepted report three rejected.
        List<FlipInbox.Result> values = inbox.searchDecisions(query, 10);
        long accepted = values.stream().filter(FlipInbox.Result::accepted).count();
        chat(client, "§b[ElbeLia flip log] §f" + values.size() + " received decisions • §a" + accepted + " displayed §7• §c" + (values.size() - accepted) + " rejected");
        for (FlipInbox.Result result : values) {
            FlipOpportunity value = result.opportunity();
            // Accepted results print the fixed "ACCEPTED" label. Every other result prints its
            // decision() value instead.
            chat(client, (result.accepted() ? "§aACCEPTED " : "§c" + result.decision() + " ") + "§7" + value.itemName()
                    + " §8• " + result.reason() + " • §b/viewauction " + value.auctionId());
        }
    }

    /**
     * Writes a client-side system message to the chat HUD. When the GUI does not exist yet, the
     * message is silently dropped, so reports run very early in startup print nothing.
     */
    private static void chat(Minecraft client, String value) {
        if (client.gui != null) {
            client.gui.getChat().addClientSystemMessage(Component.literal(value));
        }
    }

    /**
     * Keys of up to 42 characters are returned unchanged. Longer ones keep their first 41
     * characters plus an ellipsis, so the result is never longer than 42.
     */
    private static String shortKey(String key) {
        return key.length() <= 42 ? key : key.substring(0, 41) + "…";
    }

    /**
     * Null or blank IDs print "unknown". Otherwise at most the first eight characters are kept, so
     * "abc" stays "abc" and a full UUID is cut to its first eight.
     */
    private static String shortId(String id) {
        return id == null || id.isBlank() ? "unknown" : id.substring(0, Math.min(8, id.length()));
    }
}
