/*
 * Tests ConfigManager on the relative path config/elbelia/config.json. A missing or broken file
 * gives the defaults, out-of-range values are clamped on load, and the account token is written
 * only with consent.
 */
package dev.elbelia.config;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigManagerTest {
    private final Path file = Path.of("config", "elbelia", "config.json");

    @Test
    void missingOrBrokenFileGivesDefaultsAndClampsOnLoad() throws Exception {
        // Deleting first makes the run start with no file. The first load then creates one.
        Files.deleteIfExists(file);
        ConfigManager manager = new ConfigManager();
        assertEquals(ElbeLiaConfig.defaults(), manager.load());
        assertTrue(Files.exists(file));

        Files.writeString(file, "{not json");
        assertEquals(ElbeLiaConfig.defaults(), manager.load());

        // Version 9 comes back as 1, a watchlist size of 500 is cut to 100, and a timeout of 2 is
        // raised to 5. Load clamps values into range rather than rejecting the file.
        Files.writeString(file, "{\"version\":9,\"maximumWatchlistSize\":500,\"requestTimeoutSeconds\":2}");
        ElbeLiaConfig clamped = manager.load();
        assertEquals(1, clamped.version());
        assertEquals(100, clamped.maximumWatchlistSize());
        assertEquals(5, clamped.requestTimeoutSeconds());
    }

    @Test
    void tokenReachesDiskOnlyWithConsent() throws Exception {
        ConfigManager manager = new ConfigManager();
        // With the fourth field false, the token never reaches the file and reloads as empty. With
        // it true, the token is saved with its surrounding spaces stripped.
        manager.save(new ElbeLiaConfig(1, true, " secret-token ", false, true, 40, 12));
        assertFalse(Files.readString(file).contains("secret-token"));
        assertEquals("", manager.load().accountToken());

        manager.save(new ElbeLiaConfig(1, true, " secret-token ", true, true, 40, 12));
        assertEquals("secret-token", manager.load().accountToken());
    }
}
