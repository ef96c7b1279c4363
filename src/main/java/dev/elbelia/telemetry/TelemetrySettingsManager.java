/*
 * Loads telemetry settings from a JSON file at construction and writes each change back. The
 * current value sits in a volatile field so reads need no lock. Setters synchronize on the
 * manager, derive the new record from the current one and persist it through a temporary file and
 * a move. A file that fails to load or has an unsupported version is copied aside and replaced by
 * defaults, and a missing file is created with defaults.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelemetrySettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-telemetry-config");
    private static final Set<PosixFilePermission> OWNER_ONLY = Set.of(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private final Path path;
    /**
     * Written only from the constructor and under the monitor, and read by settings() without
     * locking.
     */
    private volatile TelemetrySettings settings;

    public TelemetrySettingsManager(Path path) {
        this.path = path;
        // Loading can write a defaults file to disk when none exists.
        settings = load();
    }

    public TelemetrySettings settings() {
        return settings;
    }

    public synchronized TelemetrySettings setAgentId(String agentId) {
        return save(settings.withAgentId(agentId));
    }

    public synchronized TelemetrySettings setEnabled(boolean enabled) {
        return save(settings.withEnabled(enabled));
    }

    public synchronized TelemetrySettings setChatTelemetry(boolean enabled) {
        return save(settings.withChatTelemetry(enabled));
    }

    public synchronized TelemetrySettings setRate(int updatesPerSecond) {
        return save(settings.withRate(updatesPerSecond));
    }

    public synchronized TelemetrySettings setAnonymization(boolean enabled) {
        return save(settings.withAnonymization(enabled));
    }

    private TelemetrySettings load() {
        try {
            TelemetrySettings loaded = GSON.fromJson(Files.readString(path), TelemetrySettings.class);
            // An empty file or a version other than CURRENT_VERSION keeps defaults in memory only;
            // the file itself is not rewritten.
            if (loaded == null || loaded.schemaVersion() != TelemetrySettings.CURRENT_VERSION) {
                preserveInvalid("telemetry_config_version_unsupported");
                return TelemetrySettings.defaults();
            }
            return loaded.validated();
        } catch (NoSuchFileException missing) {
            // Only a missing file causes defaults to be written to disk.
            return persist(TelemetrySettings.defaults());
        } catch (Exception error) {
            // Read and parse errors leave the file as it is, and only the exception class name is
            // logged.
            preserveInvalid("telemetry_config_invalid");
            LOGGER.warn("Could not load telemetry settings; preserved the invalid file and enabled privacy-preserving in-memory defaults: {}",
                    error.getClass().getSimpleName());
            return TelemetrySettings.defaults();
        }
    }

    private TelemetrySettings save(TelemetrySettings value) {
        // The in-memory value is updated even when writing fails, because persist logs the error
        // and still returns the value.
        settings = persist(value.validated());
        return settings;
    }

    /**
     * Failures are logged and not thrown, so the value passed in is always returned.
     */
    private TelemetrySettings persist(TelemetrySettings value) {
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
            setOwnerOnly(temporary);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            setOwnerOnly(path);
        } catch (Exception error) {
            LOGGER.warn("Could not persist telemetry settings: {}", error.getClass().getSimpleName());
        }
        return value;
    }

    /**
     * Both unsupported-permission and I/O errors are ignored.
     */
    private static void setOwnerOnly(Path value) {
        try {
            Files.setPosixFilePermissions(value, OWNER_ONLY);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Best effort; permissions are left unchanged where they cannot be set.
        }
    }

    private void preserveInvalid(String reason) {
        try {
            if (!Files.exists(path)) {
                return;
            }
            Path preserved = path.resolveSibling(path.getFileName() + ".invalid-" + Instant.now().toEpochMilli());
            Files.copy(path, preserved);
            // Tightens the permissions of the original file as well as of the copy.
            setOwnerOnly(path);
            setOwnerOnly(preserved);
            LOGGER.warn("Preserved telemetry settings as {}: {}", preserved.getFileName(), reason);
        } catch (Exception error) {
            LOGGER.warn("Could not preserve invalid telemetry settings: {}", error.getClass().getSimpleName());
        }
    }
}
