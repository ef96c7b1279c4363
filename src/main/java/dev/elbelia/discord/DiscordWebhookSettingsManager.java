/*
 * Keeps the webhook settings in memory and in a JSON file. The constructor loads the file once,
 * and readers take the volatile field without a lock. Each synchronized change replaces the whole
 * settings object, then writes it back. Load failures fall back to disabled settings, while save
 * failures throw.
 */
package dev.elbelia.discord;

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

public final class DiscordWebhookSettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-discord-config");
    private final Path path;
    private volatile DiscordWebhookSettings settings;

    public DiscordWebhookSettingsManager(Path path) {
        this.path = path;
        this.settings = load();
    }

    public DiscordWebhookSettings settings() { return settings; }

    public synchronized DiscordWebhookSettings configure(String url) {
        // The URL is checked before anything changes, so a rejected call leaves both memory and
        // the file untouched.
        if (!DiscordWebhookSettings.isValidWebhookUrl(url)) throw new IllegalArgumentException("Not a Discord webhook URL");
        // A newly configured webhook is enabled, with @everyone mentions switched on.
        settings = new DiscordWebhookSettings(2, true, url, true);
        save(settings);
        return settings;
    }

    public synchronized void setMentionEveryone(boolean enabled) {
        // Keeps the enabled flag and the URL; only the mention choice changes.
        settings = new DiscordWebhookSettings(2, settings.enabled(), settings.webhookUrl(), enabled);
        save(settings);
    }

    public synchronized void disable() {
        settings = DiscordWebhookSettings.disabled();
        save(settings);
    }

    private DiscordWebhookSettings load() {
        try {
            DiscordWebhookSettings value = GSON.fromJson(Files.readString(path), DiscordWebhookSettings.class);
            // An empty file, or settings that are not configured, load as disabled.
            if (value == null || !value.configured()) return DiscordWebhookSettings.disabled();
            if (value.settingsVersion() < 2) {
                // Settings older than version 2 are upgraded to enabled with mentions on and keep
                // their URL; the upgrade reaches the file only through a later change.
                value = new DiscordWebhookSettings(2, true, value.webhookUrl(), true);
            }
            return value;
        } catch (NoSuchFileException missing) {
            return DiscordWebhookSettings.disabled();
        } catch (Exception error) {
            // Only the exception's class name is logged, not its message.
            LOGGER.warn("Could not load Discord settings from {}; webhook disabled: {}", path, error.getClass().getSimpleName());
            return DiscordWebhookSettings.disabled();
        }
    }

    private void save(DiscordWebhookSettings value) {
        try {
            Files.createDirectories(path.getParent());
            // The full JSON goes to a sibling .tmp file first and is then moved over the target;
            // the atomic move is tried first, with a plain replacing move where the file system
            // lacks one.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            // Wraps any I/O failure; by this point the caller has already assigned the new
            // settings to the field.
            throw new IllegalStateException("Could not save Discord webhook settings", error);
        }
    }
}
