/*
 * Reads and writes the settings as pretty-printed JSON at config/elbelia/config.json relative to
 * the working directory, falling back to saved defaults when the file is missing or unreadable.
 */
package dev.elbelia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-config");
    private final Path path = Path.of("config", "elbelia", "config.json");

    public ElbeLiaConfig load() {
        try {
            // An empty file parses to null, which validate turns into defaults.
            return validate(GSON.fromJson(Files.readString(path), ElbeLiaConfig.class));
        } catch (NoSuchFileException ignored) {
            ElbeLiaConfig value = ElbeLiaConfig.defaults();
            save(value);
            return value;
        } catch (Exception error) {
            // Bad JSON or wrong field types land here; the file is overwritten with defaults, and
            // a save failure escapes load as IllegalStateException.
            LOGGER.warn("Could not load {}. Safe defaults will replace it: {}", path, error.toString());
            ElbeLiaConfig value = ElbeLiaConfig.defaults();
            save(value);
            return value;
        }
    }

    public void save(ElbeLiaConfig value) {
        try {
            Files.createDirectories(path.getParent());
            // Without consent the token is blanked and consent stays false, so the token never
            // reaches disk.
            ElbeLiaConfig safe = value.tokenSaveConsent() ? value : new ElbeLiaConfig(value.version(), value.premiumRequests(),
                    "", false, value.requireShift(), value.maximumWatchlistSize(), value.requestTimeoutSeconds());
            // A fixed temp name beside the file, then a move, so a crash mid-write leaves the old
            // config in place.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(validate(safe)), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not save ElbeLia configuration", error);
        }
    }

    private ElbeLiaConfig validate(ElbeLiaConfig c) {
        if (c == null) return ElbeLiaConfig.defaults();
        // Forces version 1, trims the token, and clamps watchlist size to 1..100 and timeout to
        // 5..30 seconds; e.g. a timeout of 60 becomes 30.
        return new ElbeLiaConfig(1, c.premiumRequests(), c.safeToken(), c.tokenSaveConsent(), c.requireShift(),
                Math.clamp(c.maximumWatchlistSize(), 1, 100), Math.clamp(c.requestTimeoutSeconds(), 5, 30));
    }
}
