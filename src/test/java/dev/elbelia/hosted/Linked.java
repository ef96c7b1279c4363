/*
 * Brings up the StandIns servers and a linked account in a temporary folder, and lets tests poll
 * for asynchronous results. The constructor blocks until the link callback fires, so a Linked
 * object is always ready to connect.
 */
package dev.elbelia.hosted;

import dev.elbelia.flips.FlipSettings;
import standin.servers.StandIns;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: backend settings in a folder and an account linked at the backend stand-in. */
final class Linked {
    final BackendSettingsManager backend;
    final AccountSyncClient account;

    /**
     * Links with a fixed code and waits up to ten seconds for the callback. If none arrives, get
     * throws a TimeoutException.
     */
    Linked(Path dir) throws Exception {
        StandIns.start();
        backend = new BackendSettingsManager(dir.resolve("backend.json"));
        account = new AccountSyncClient(backend, new DeviceCredentialStore(dir.resolve("hosted-device.json")), FlipSettings::defaults, "2.0.0");
        CompletableFuture<String> linked = new CompletableFuture<>();
        account.link("ELBE-2026", linked::complete);
        linked.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls the condition every 50 ms for up to 15 seconds, then checks it once more. On failure
     * the message holds the current state.
     */
    static void await(BooleanSupplier condition, Supplier<Object> state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50L);
        assertTrue(condition.getAsBoolean(), () -> String.valueOf(state.get()));
    }
}
