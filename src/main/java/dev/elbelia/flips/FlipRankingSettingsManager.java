/*
 * Keeps the current ranking weights in memory and writes each change to its JSON file, loading
 * that file once at construction with balanced() as the default and validated as the check.
 */
package dev.elbelia.flips;

import dev.elbelia.config.JsonSettingsFile;

import java.nio.file.Path;

/** The saved QUALITY-sort weights. */
public final class FlipRankingSettingsManager {
    private final JsonSettingsFile<FlipRankingSettings> file;
    private volatile FlipRankingSettings settings;

    public FlipRankingSettingsManager(Path path) {
        this.file = new JsonSettingsFile<>(path, FlipRankingSettings.class);
        this.settings = file.load(FlipRankingSettings.balanced(), FlipRankingSettings::validated);
    }

    public FlipRankingSettings settings() {
        return settings;
    }

    /** Returns the stored value, which is the validated one. */
    public synchronized FlipRankingSettings set(FlipRankingSettings value) {
        // Validation comes first, so the weights handed to save already lie within 0..10 and are
        // never all zero.
        settings = file.save(value.validated());
        return settings;
    }
}
