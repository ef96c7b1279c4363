/*
 * Keeps the current chat-alert settings in memory and on disk through JsonSettingsFile. The
 * constructor loads once, falling back to the defaults, and passes what it loads through
 * validated. Each setter rebuilds the record with one component changed and goes through update,
 * which validates, saves and replaces the value under this object's lock.
 */
package dev.elbelia.ui;

import dev.elbelia.config.JsonSettingsFile;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

/** Saved chat-alert settings; each setter saves and returns the stored settings. */
public final class ChatFlipSettingsManager {
    private final JsonSettingsFile<ChatFlipSettings> file;
    /**
     * Volatile, so settings() can be read from any thread without the lock and still sees the
     * latest value that update stored.
     */
    private volatile ChatFlipSettings settings;

    public ChatFlipSettingsManager(Path path) {
        this.file = new JsonSettingsFile<>(path, ChatFlipSettings.class);
        // The file is read only here. Later changes to the file on disk are not picked up while
        // this object lives.
        this.settings = file.load(ChatFlipSettings.defaults(), ChatFlipSettings::validated);
    }

    public ChatFlipSettings settings() {
        return settings;
    }

    public ChatFlipSettings setEnabled(boolean value) {
        // The setters copy s.version(), but validated overwrites it with CURRENT_VERSION anyway.
        return update(s -> new ChatFlipSettings(s.version(), value, s.mode(), s.fees(), s.evidence(), s.sellTime(), s.auctionId(), s.category(), s.rarity()));
    }

    public ChatFlipSettings setMode(ChatFlipSettings.Mode value) {
        // setMode(null) is allowed: validated turns the null into COMPACT before the save.
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), value, s.fees(), s.evidence(), s.sellTime(), s.auctionId(), s.category(), s.rarity()));
    }

    public ChatFlipSettings setFees(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), value, s.evidence(), s.sellTime(), s.auctionId(), s.category(), s.rarity()));
    }

    public ChatFlipSettings setEvidence(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), s.fees(), value, s.sellTime(), s.auctionId(), s.category(), s.rarity()));
    }

    public ChatFlipSettings setSellTime(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), s.fees(), s.evidence(), value, s.auctionId(), s.category(), s.rarity()));
    }

    public ChatFlipSettings setAuctionId(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), s.fees(), s.evidence(), s.sellTime(), value, s.category(), s.rarity()));
    }

    public ChatFlipSettings setCategory(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), s.fees(), s.evidence(), s.sellTime(), s.auctionId(), value, s.rarity()));
    }

    public ChatFlipSettings setRarity(boolean value) {
        return update(s -> new ChatFlipSettings(s.version(), s.enabled(), s.mode(), s.fees(), s.evidence(), s.sellTime(), s.auctionId(), s.category(), value));
    }

    /**
     * Synchronized, so two setters racing each apply their change to the value the other just
     * stored and neither change is lost.
     */
    private synchronized ChatFlipSettings update(UnaryOperator<ChatFlipSettings> change) {
        // The stored value is whatever file.save returns. If the change or the save throws, the
        // assignment never happens and the in-memory settings stay as they were.
        settings = file.save(change.apply(settings).validated());
        return settings;
    }
}
