/*
 * Keeps a size-limited watchlist keyed by normalized item tag, in insertion order, and limits how
 * often each tag may alert. Every public method is synchronized, so both maps are guarded by the
 * instance lock.
 */
package dev.elbelia.watchlist;

import dev.elbelia.skyblock.ItemTag;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WatchlistManager {
    private final int maximum;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Instant> lastAlerts = new LinkedHashMap<>();

    public WatchlistManager(int maximum) {
        // Out-of-range limits are pinned, so 0 becomes 1 and 500 becomes 100.
        this.maximum = Math.clamp(maximum, 1, 100);
    }

    public synchronized boolean add(Entry entry) {
        Optional<String> tag = ItemTag.normalize(entry.itemTag());
        // An existing tag may still be replaced when the list is full.
        if (tag.isEmpty() || (!entries.containsKey(tag.get()) && entries.size() >= maximum)) {
            return false;
        }
        entries.put(tag.get(), new Entry(tag.get(), entry.targetBelow(), entry.targetAbove(),
                Math.clamp(entry.minimumConfidence(), 0, 100), entry.cooldown()));
        return true;
    }

    public synchronized boolean remove(String tag) {
        return ItemTag.normalize(tag).map(entries::remove).isPresent();
    }

    public synchronized List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    public synchronized boolean mayAlert(String tag, Instant now) {
        // The tag is not normalized here, so callers must pass the stored form.
        Entry e = entries.get(tag);
        if (e == null) {
            return false;
        }
        Instant last = lastAlerts.get(tag);
        if (last != null && now.isBefore(last.plus(e.cooldown()))) {
            return false;
        }
        // Recording the time on success starts the cooldown for the next call.
        lastAlerts.put(tag, now);
        return true;
    }

    public record Entry(String itemTag, double targetBelow, double targetAbove, int minimumConfidence, Duration cooldown) {
    }
}
