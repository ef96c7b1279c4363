/*
 * Holds the quick-buy and auto-buy switches, loaded from a JSON file in the constructor. Each
 * change builds a whole new record and writes it through the file. Reads use the volatile field
 * without locking. The setters are synchronized, so two changes made at once can't both start from
 * the same old record and lose one of the switches.
 */
package dev.elbelia.ui;

import dev.elbelia.config.JsonSettingsFile;

import java.nio.file.Path;

/** Saved quick-buy and auto-buy switches; each setter saves and returns the stored settings. */
public final class QuickBuySettingsManager {
    private final JsonSettingsFile<QuickBuySettings> file;
    private volatile QuickBuySettings settings;

    public QuickBuySettingsManager(Path path) {
        this.file = new JsonSettingsFile<>(path, QuickBuySettings.class);
        // In the defaults both switches are off. validated keeps both switches and rewrites any
        // stored version to CURRENT_VERSION.
        this.settings = file.load(QuickBuySettings.defaults(), QuickBuySettings::validated);
    }

    public QuickBuySettings settings() {
        return settings;
    }

    public synchronized QuickBuySettings setEnabled(boolean enabled) {
        return save(new QuickBuySettings(QuickBuySettings.CURRENT_VERSION, enabled, settings.autoBuyEnabled()));
    }

    public synchronized QuickBuySettings setAutoBuyEnabled(boolean enabled) {
        return save(new QuickBuySettings(QuickBuySettings.CURRENT_VERSION, settings.enabled(), enabled));
    }

    public synchronized QuickBuySettings toggleAutoBuy() {
        // The read and the flip happen under one lock. The nested call to setAutoBuyEnabled takes
        // the same monitor again, which Java allows.
        return setAutoBuyEnabled(!settings.autoBuyEnabled());
    }

    private QuickBuySettings save(QuickBuySettings value) {
        // The field holds the value file.save returns, not the value passed in, so callers get
        // what the file reports as stored.
        settings = file.save(value.validated());
        return settings;
    }
}
