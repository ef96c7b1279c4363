/*
 * Loads, migrates and saves the hosted backend settings JSON and keeps the current settings and a
 * hosted bearer token in volatile fields for other threads to read. Construction first reads a
 * device credential store kept beside the settings file, then parses the JSON. A plain "token"
 * field from older files is moved into that store when the store holds none. Each setter copies
 * the current settings with one field changed, validates the copy and writes it through a
 * temporary file moved over the target. Load and save failures are logged by exception class only
 * and never thrown to callers.
 */
package dev.elbelia.hosted;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackendSettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-hosted-config");
    private static final Set<PosixFilePermission> OWNER_ONLY = Set.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE);

    private final Path path;
    private final DeviceCredentialStore hostedCredentials;
    /**
     * Replaced as a whole record by save, so readers never see a mix of old and new fields.
     */
    private volatile BackendSettings settings;
    /**
     * Written only by load(). It stays empty when neither the credential store nor a legacy token
     * supplies a value.
     */
    private volatile String hostedBearer = "";

    public BackendSettingsManager(Path path) {
        this.path = path;
        this.hostedCredentials = new DeviceCredentialStore(path.resolveSibling("hosted-device.json"));
        // Every path through load returns a value, so settings is never null once construction
        // finishes.
        this.settings = load();
    }

    public BackendSettings settings() {
        return settings;
    }

    public String hostedBearer() {
        return hostedBearer;
    }

    /**
     * Besides changing the endpoint, this also turns the backend back on. An endpoint that
     * ProviderEndpoint rejects is replaced with the default one during validation.
     */
    public synchronized BackendSettings setEndpoint(String updatedEndpoint) {
        return save(new BackendSettings(
                BackendSettings.CURRENT_VERSION,
                true,
                updatedEndpoint,
                settings.localFallback(),
                settings.preApiSharing(),
                settings.matchBackendFilters(),
                settings.minimumReconnectSeconds(),
                settings.maximumReconnectSeconds()));
    }

    public synchronized BackendSettings setEnabled(boolean updatedEnabled) {
        return save(new BackendSettings(
                BackendSettings.CURRENT_VERSION,
                updatedEnabled,
                settings.endpoint(),
                settings.localFallback(),
                settings.preApiSharing(),
                settings.matchBackendFilters(),
                settings.minimumReconnectSeconds(),
                settings.maximumReconnectSeconds()));
    }

    public synchronized BackendSettings setPreApiSharing(boolean updatedPreApiSharing) {
        return save(new BackendSettings(
                BackendSettings.CURRENT_VERSION,
                settings.enabled(),
                settings.endpoint(),
                settings.localFallback(),
                updatedPreApiSharing,
                settings.matchBackendFilters(),
                settings.minimumReconnectSeconds(),
                settings.maximumReconnectSeconds()));
    }

    public synchronized BackendSettings setMatchBackendFilters(boolean updatedMatch) {
        return save(new BackendSettings(
                BackendSettings.CURRENT_VERSION,
                settings.enabled(),
                settings.endpoint(),
                settings.localFallback(),
                settings.preApiSharing(),
                updatedMatch,
                settings.minimumReconnectSeconds(),
                settings.maximumReconnectSeconds()));
    }

    /**
     * Reads the credential first so a legacy token only migrates when no stored token exists. It
     * then builds settings from the JSON and rewrites the file unless it is already current.
     */
    private BackendSettings load() {
        DeviceCredentialStore.Loaded encrypted = hostedCredentials.load();
        if (!encrypted.error().isBlank()) {
            LOGGER.warn("Encrypted hosted credential is unavailable: {}", encrypted.error());
        }
        hostedBearer = encrypted.deviceToken();
        try {
            JsonObject raw = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            String legacyBearer = legacyBearer(raw);
            // The migrated token goes into the credential store, and the settings file is
            // rewritten below without it.
            if (hostedBearer.isBlank() && !legacyBearer.isBlank()) {
                hostedCredentials.save(legacyBearer, 0L);
                hostedBearer = legacyBearer;
            }
            // Fields that are missing or of the wrong type take defaults. A missing version reads
            // as 0, which forces a rewrite.
            BackendSettings loaded = new BackendSettings(
                    integer(raw, "version", 0),
                    bool(raw, "enabled", true),
                    text(raw, "endpoint", BackendSettings.defaults().endpoint()),
                    bool(raw, "localFallback", true),
                    bool(raw, "preApiSharing", false),
                    bool(raw, "matchBackendFilters", true),
                    integer(raw, "minimumReconnectSeconds", 1),
                    integer(raw, "maximumReconnectSeconds", 60)).validated();
            // Only a current-version file without the old token keys is left untouched. Any
            // rewrite drops those keys, because the record has no such fields.
            if (integer(raw, "version", 0) >= BackendSettings.CURRENT_VERSION
                    && !raw.has("token")
                    && !raw.has("tokenSaveConsent")) {
                return loaded;
            }
            LOGGER.info("Migrated hosted settings to secret-free ElbeLia TLS configuration");
            return persist(loaded);
        } catch (NoSuchFileException ignored) {
            // On first run the defaults are written so a file exists from then on.
            return persist(BackendSettings.defaults());
        } catch (Exception error) {
            // Malformed JSON or a non-object root lands here, and the unreadable file is
            // overwritten with defaults.
            LOGGER.warn("Could not load hosted backend config; using safe defaults: {}", error.getClass().getSimpleName());
            return persist(BackendSettings.defaults());
        }
    }

    /**
     * The in-memory settings take the validated value even if writing the file failed.
     */
    private BackendSettings save(BackendSettings value) {
        this.settings = persist(value.validated());
        return this.settings;
    }

    /**
     * Returns the validated value whether or not the write succeeded, so callers always get
     * bounds-checked settings.
     */
    private BackendSettings persist(BackendSettings value) {
        BackendSettings safe = value.validated();
        try {
            Files.createDirectories(path.getParent());
            // For example, a file named settings.json is first written as settings.json.tmp in the
            // same directory.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(safe), StandardCharsets.UTF_8);
            // The temporary file is restricted before the move so the target is replaced by a file
            // that already has owner-only access.
            ownerOnly(temporary);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // On file systems without atomic moves, the replace still happens but readers may
                // briefly see it non-atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            ownerOnly(path);
        } catch (Exception error) {
            LOGGER.warn("Could not save hosted backend config: {}", error.getClass().getSimpleName());
        }
        return safe;
    }

    /**
     * Returns an empty string unless the "token" value is a JSON primitive that passes the checks
     * below after stripping. An empty result means there is nothing to migrate.
     */
    private static String legacyBearer(JsonObject raw) {
        if (!raw.has("token") || !raw.get("token").isJsonPrimitive()) {
            return "";
        }
        String value = raw.get("token").getAsString().strip();
        // Reject legacy tokens of implausible length or containing whitespace or control characters.
        if (value.length() < 20 || value.length() > 512
                || value.codePoints().anyMatch(Character::isWhitespace)
                || value.codePoints().anyMatch(Character::isISOControl)) {
            return "";
        }
        return value;
    }

    private static String text(JsonObject value, String key, String fallback) {
        try {
            return value.has(key) ? value.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Falls back when the key is absent or conversion throws. For example, "version": "abc" or
     * "version": null both yield the fallback.
     */
    private static int integer(JsonObject value, String key, int fallback) {
        try {
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject value, String key, boolean fallback) {
        try {
            return value.has(key) ? value.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * IOException from setting permissions is not caught here, so persist logs it as a failed
     * save.
     */
    private static void ownerOnly(Path value) throws IOException {
        try {
            Files.setPosixFilePermissions(value, OWNER_ONLY);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems keep their default permissions.
        }
    }
}
