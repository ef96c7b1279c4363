package dev.elbelia.flips;

import dev.elbelia.config.JsonSettingsFile;

import java.nio.file.Path;

/**
 * The saved flip filters. settings() reads the volatile field without locking; the writers are
 * synchronized so each read-modify-save runs alone.
 */
public final class FlipSettingsManager {
    private final JsonSettingsFile<FlipSettings> file;
    /**
     * Volatile so settings() sees the latest save without taking the lock.
     */
    private volatile FlipSettings settings;

    public FlipSettingsManager(Path path) {
        this.file = new JsonSettingsFile<>(path, FlipSettings.class);
        this.settings = file.load(FlipSettings.defaults(), FlipSettings::validated);
    }

    public FlipSettings settings() {
        return settings;
    }

    public synchronized FlipSettings save(FlipSettings value) {
        settings = file.save(value.validated());
        return settings;
    }

    /** Back to the safe defaults, blacklist and other lists included. */
    public synchronized FlipSettings reset() {
        // Replaces the whole record, so include and exclude keywords, categories and rarities are
        // cleared too.
        return save(FlipSettings.defaults());
    }

    public synchronized FlipSettings applyPreset(FlipPreset preset) {
        // The current settings are read under the same lock as the save, so a concurrent save
        // cannot slip in between. The lock is reentrant, so calling save here is fine.
        return save(preset.applyTo(settings));
    }
}
