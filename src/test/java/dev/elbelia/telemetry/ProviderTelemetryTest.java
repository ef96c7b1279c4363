package dev.elbelia.telemetry;

import dev.elbelia.flips.FlipSettings;
import dev.elbelia.hosted.AccountSyncClient;
import dev.elbelia.hosted.BackendSettingsManager;
import dev.elbelia.hosted.DeviceCredentialStore;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.servers.StandIns;

import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProviderTelemetryTest {
    @TempDir
    Path dir;

    private static void await(BooleanSupplier condition, Object state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50L);
        assertTrue(condition.getAsBoolean(), () -> String.valueOf(state));
    }

    @Test
    void linkedProviderStreamsToTheBackendTakesControlsAndRotatesItsToken() throws Exception {
        StandIns.start();
        BackendSettingsManager backend = new BackendSettingsManager(dir.resolve("backend.json"));
        AccountSyncClient account = new AccountSyncClient(backend, new DeviceCredentialStore(dir.resolve("hosted-device.json")),
                FlipSettings::defaults, "2.0.0");
        CompletableFuture<String> refused = new CompletableFuture<>();
        account.link("NOPE-0000", refused::complete);
        assertEquals("Account link refused: link_code_unknown", refused.get(10, TimeUnit.SECONDS));
        CompletableFuture<String> linked = new CompletableFuture<>();
        account.link("ELBE-2026", linked::complete);
        assertEquals("Account linked to profile Apple.", linked.get(10, TimeUnit.SECONDS));
        await(() -> account.status().state().equals("SYNCED"), account.status());
        assertEquals("Apple", account.status().profile());
        assertEquals(account.deviceToken(), new DeviceCredentialStore(dir.resolve("hosted-device.json")).load().deviceToken());

        TelemetrySettingsManager settings = new TelemetrySettingsManager(dir.resolve("provider.json"));
        settings.setEnabled(true);
        settings.setAgentId("0b7c9a52-1f3e-4d5a-9b8c-7d6e5f4a3b2c");
        LocalTelemetryProvider provider = new LocalTelemetryProvider(settings, () -> null, () -> null, () -> null);
        TelemetryBridgeClient bridge = new TelemetryBridgeClient(backend, account, provider, "2.0.0",
                HttpClient.newHttpClient(), null, new TelemetryResumeStore(dir.resolve("provider-resume.json")));
        try {
            bridge.start();
            provider.tick(Minecraft.getInstance());
            await(() -> provider.status().acknowledgedSequence() >= 1, provider.status());
            assertEquals("CONNECTED", provider.status().transportState());

            StandIns.backend().command("control TELEMETRY_SET_RATE {\"maximumUpdatesPerSecond\":2}");
            await(() -> settings.settings().maximumUpdatesPerSecond() == 2, provider.status());

            String before = account.deviceToken();
            CompletableFuture<String> rotated = new CompletableFuture<>();
            bridge.rotateCredential(rotated::complete);
            assertEquals("credential_rotated", rotated.get(15, TimeUnit.SECONDS));
            assertNotEquals(before, account.deviceToken());
            await(() -> "CONNECTED".equals(provider.status().transportState()), provider.status());
        } finally {
            bridge.close();
        }
    }

    @Test
    void aPingLeavesOneMessageOfDemand() throws Exception {
        var adapter = Class.forName(JdkTelemetryBridgeTransport.class.getName() + "$Adapter")
                .getDeclaredConstructor(TelemetryBridgeTransport.Listener.class);
        adapter.setAccessible(true);
        WebSocket.Listener listener = (WebSocket.Listener) adapter.newInstance((Object) null);
        AtomicLong demand = new AtomicLong();
        WebSocket socket = (WebSocket) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebSocket.class},
                (proxy, method, args) -> method.getName().equals("request") ? demand.addAndGet((Long) args[0]) : null);
        listener.onPing(socket, ByteBuffer.allocate(0));
        assertEquals(1L, demand.get());
    }

    @Test
    void sanitizerCleansTextAndBlocksOnlyCredentials() {
        assertEquals("Purse: 1,000", TelemetrySanitizer.scoreboard(" §6Purse: §e1,000\u0007 "));
        assertEquals("", TelemetrySanitizer.text(null, 10));
        assertEquals("abc", TelemetrySanitizer.text("abcdef", 3));
        assertEquals("my [REDACTED] now", TelemetrySanitizer.chat("my password: hunter22 now"));
        assertTrue(TelemetrySanitizer.containsCredentialMaterial("{\"line\":\"Authorization: Bearer abcdefghijklmnop\"}"));
        assertTrue(TelemetrySanitizer.containsCredentialMaterial("https://discord.com/api/webhooks/1/x"));
        assertFalse(TelemetrySanitizer.containsCredentialMaterial("{\"eventId\":\"evt_0b7c9a52-1f3e-4d5a-9b8c-7d6e5f4a3b2c\","
                + "\"fingerprint\":\"" + "ab12".repeat(16) + "\",\"itemUuid\":\"5f2c1a9e-3b4d-4e6f-8a7b-9c0d1e2f3a4b\"}"));

        byte[] salt = new byte[32];
        String name = TelemetrySanitizer.anonymize("ExamplePlayer", salt);
        assertEquals(name, TelemetrySanitizer.anonymize("ExamplePlayer", salt));
        assertNotEquals(name, TelemetrySanitizer.anonymize("ExamplePlayer", new byte[] {1}));
        assertFalse(TelemetrySanitizer.containsCredentialMaterial(name));
        assertEquals(null, TelemetrySanitizer.anonymize(null, salt));
    }

    @Test
    void controlsParseByNameAndEndpointsDeriveFromTheFeed() {
        assertEquals(TelemetryControl.TELEMETRY_SET_RATE, TelemetryControl.parse("TELEMETRY_SET_RATE"));
        assertEquals("control_forbidden", assertThrows(IllegalArgumentException.class,
                () -> TelemetryControl.parse("telemetry_set_rate")).getMessage());

        String feed = "wss://feed.hostedflips.example/v1/flips";
        assertEquals("wss://feed.hostedflips.example/v1/providers/agent_1/socket", ProviderEndpoint.socket(feed, "agent_1").toString());
        assertEquals("https://feed.hostedflips.example/v1/devices/rotate", ProviderEndpoint.rotation(feed).toString());
        assertEquals("https://eu.hostedflips.example/v1/preapi/hints", ProviderEndpoint.preApi("wss://eu.hostedflips.example/v1/flips").toString());
        for (String rejected : new String[] {"ws://feed.hostedflips.example/v1/flips", "wss://evil.example/v1/flips",
                "wss://feed.hostedflips.example:8443/v1/flips", "wss://feed.hostedflips.example/flips", null}) {
            assertThrows(IllegalArgumentException.class, () -> ProviderEndpoint.hostedFeed(rejected));
        }
        assertThrows(IllegalArgumentException.class, () -> ProviderEndpoint.socket(feed, "../x"));
    }
}
