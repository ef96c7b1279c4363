/*
 * Keeps a set of blocked seller names, each stripped and lowercased with the root locale, and
 * stores it as pretty-printed JSON. The constructor loads the file once. Each add or remove
 * changes the in-memory set and then rewrites the whole file, while allows checks an auction's
 * auctioneer against the set. Public methods synchronize on the instance, so a change and its save
 * happen together. Saving writes a sibling temp file and moves it over the target.
 */
package dev.elbelia.independent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persistent user-managed auction seller blacklist. */
public final class PlayerAuctionFilter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-player-filter");
    private final Path path;
    /**
     * Insertion order is kept, so values() and the saved file list names in the order first added;
     * differently cased or padded duplicates collapse into one key.
     */
    private final Set<String> blocked = new LinkedHashSet<>();

    /**
     * Saves always write version 1; load reads only the list and ignores the version.
     */
    private record Data(int version, List<String> blocked) {}

    public PlayerAuctionFilter(Path path) {
        this.path = path;
        load();
    }

    public synchronized void add(String value) {
        String key = key(value);
        // A null or whitespace-only name becomes an empty key and is skipped, so add never stores
        // it.
        if (!key.isBlank()) {
            blocked.add(key);
            save();
        }
    }

    public synchronized void remove(String value) {
        blocked.remove(key(value));
        // Saves even when the key was not present.
        save();
    }

    public synchronized List<String> values() {
        return List.copyOf(blocked);
    }

    public synchronized boolean allows(HypixelAuction auction) {
        // A null auctioneer maps to the empty key, which add never stores.
        return !blocked.contains(key(auction.auctioneer()));
    }

    private void load() {
        try {
            Data data = GSON.fromJson(Files.readString(path), Data.class);
            if (data != null && data.blocked() != null) {
                data.blocked().forEach(value -> blocked.add(key(value)));
            }
        } catch (NoSuchFileException missing) {
            LOGGER.info("No player auction filter exists yet at {}", path);
        } catch (Exception error) {
            // Read or parse errors are logged rather than thrown, so construction still succeeds
            // with an empty filter.
            LOGGER.error("Could not load player auction filter from {}", path, error);
        }
    }

    private void save() {
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits in the same directory, so the move can be a rename.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(
                    temp, GSON.toJson(new Data(1, List.copyOf(blocked))), StandardCharsets.UTF_8);
            try {
                Files.move(
                        temp,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replace when the filesystem cannot move atomically.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            // The set has already changed, so after this exception memory holds the change even
            // though the file does not.
            throw new IllegalStateException("Could not save player auction filter", error);
        }
    }

    private static String key(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
