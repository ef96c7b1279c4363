/*
 * Stores each cache entry as a JSON file named by the SHA-256 hex of its key, and keeps the files'
 * total size within a byte limit. put writes a temporary file, moves it over the target, then
 * prunes the oldest files by modification time. get rebuilds a CacheEntry, treating a missing file
 * or another schema or key as a miss and moving unreadable files aside. Public methods lock the
 * instance, so pruning never interleaves with reads in this process.
 */
package dev.elbelia.cache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiskMarketCache implements MarketCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-disk-cache");
    /**
     * Written into every file; get treats any other stored value as a miss.
     */
    public static final int SCHEMA_VERSION = 1;

    private final Path directory;
    private final long maximumBytes;

    public DiskMarketCache(Path directory, long maximumBytes) {
        this.directory = directory;
        // Floor of 1 MiB: a limit of 0 or any smaller value becomes 1,048,576 bytes.
        this.maximumBytes = Math.max(1_048_576L, maximumBytes);
    }

    @Override
    public synchronized Optional<CacheEntry> get(String key) {
        Path file = fileFor(key);
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // The stored endpoint must equal the key exactly; a mismatched file is a miss but is
            // left in place, not quarantined.
            if (root.get("schemaVersion").getAsInt() != SCHEMA_VERSION || !key.equals(root.get("endpoint").getAsString())) {
                return Optional.empty();
            }
            // Expiry is not checked here; an expired entry is still returned and callers decide
            // with CacheEntry.fresh.
            return Optional.of(new CacheEntry(
                    root.get("payload").getAsString(),
                    Instant.ofEpochMilli(root.get("fetchedAt").getAsLong()),
                    Instant.ofEpochMilli(root.get("expiresAt").getAsLong())));
        } catch (NoSuchFileException ignored) {
            return Optional.empty();
        } catch (Exception corrupt) {
            quarantine(file);
            return Optional.empty();
        }
    }

    @Override
    public synchronized void put(String key, String payload, Duration ttl) {
        try {
            Files.createDirectories(directory);
            Instant now = Instant.now();
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA_VERSION);
            root.addProperty("endpoint", key);
            root.addProperty("fetchedAt", now.toEpochMilli());
            root.addProperty("expiresAt", now.plus(ttl).toEpochMilli());
            root.addProperty("payload", payload);
            Path target = fileFor(key);
            // The temp file sits in the same directory so the move can be atomic and readers never
            // see a half-written entry.
            Path temp = Files.createTempFile(directory, ".write-", ".tmp");
            Files.writeString(temp, root.toString(), StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // A single entry larger than the limit is removed again here, since it alone keeps the
            // total above maximumBytes.
            cleanup();
        } catch (Exception error) {
            // Failures are logged with the hashed key, never the key text, and are not rethrown.
            LOGGER.warn("Could not write market cache entry {}: {}", hash(key), error.toString());
        }
    }

    @Override
    public synchronized void clear() {
        try (Stream<Path> files = Files.list(directory)) {
            // Only names ending in .json are removed; .corrupt and leftover .tmp files stay.
            files.filter(this::cacheFile).forEach(this::delete);
        } catch (NoSuchFileException ignored) {
            // Empty cache.
        } catch (Exception error) {
            LOGGER.warn("Could not clear market cache {}: {}", directory, error.toString());
        }
    }

    @Override
    public synchronized int size() {
        try (Stream<Path> files = Files.list(directory)) {
            return Math.toIntExact(files.filter(this::cacheFile).count());
        } catch (NoSuchFileException ignored) {
            return 0;
        } catch (Exception error) {
            LOGGER.warn("Could not count market cache {}: {}", directory, error.toString());
            return 0;
        }
    }

    public synchronized long bytes() {
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(this::cacheFile).mapToLong(this::sizeOf).sum();
        } catch (NoSuchFileException ignored) {
            return 0L;
        } catch (Exception error) {
            LOGGER.warn("Could not measure market cache {}: {}", directory, error.toString());
            return 0L;
        }
    }

    /**
     * Sorts cache files oldest first and deletes from the front until the total is at most
     * maximumBytes; e.g. a limit of 1,048,576 with files of 600,000, 500,000 and 300,000 bytes
     * (1,400,000 total) loses only the 600,000-byte one, leaving 800,000.
     */
    private void cleanup() {
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> oldest = files.filter(this::cacheFile)
                    .sorted(Comparator.comparingLong(this::modified))
                    .toList();
            long total = oldest.stream().mapToLong(this::sizeOf).sum();
            for (Path file : oldest) {
                if (total <= maximumBytes) break;
                long size = sizeOf(file);
                delete(file);
                total -= size;
            }
        } catch (NoSuchFileException ignored) {
            // Empty cache.
        } catch (Exception error) {
            LOGGER.warn("Could not prune market cache {}: {}", directory, error.toString());
        }
    }

    private Path fileFor(String key) {
        return directory.resolve(hash(key) + ".json");
    }

    private static String hash(String value) {
        try {
            // Produces 64 lowercase hex characters, so any key maps to a string usable as a file
            // name.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private boolean cacheFile(Path path) {
        return path.getFileName().toString().endsWith(".json");
    }

    private void quarantine(Path file) {
        try {
            // Renames to the name plus .corrupt, replacing an earlier quarantined copy; the new
            // name no longer ends in .json, so counting and pruning ignore it.
            Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception error) {
            LOGGER.warn("Could not quarantine corrupt cache {}: {}", file, error.toString());
            // If the rename fails the file is deleted, so the next get does not hit it again.
            delete(file);
        }
    }

    private void delete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception error) {
            LOGGER.warn("Could not delete cache file {}: {}", path, error.toString());
        }
    }

    private long sizeOf(Path path) {
        try {
            return Files.size(path);
        } catch (Exception unreadable) {
            LOGGER.debug("Could not read cache size {}: {}", path, unreadable.toString());
            return 0L;
        }
    }

    private long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception unreadable) {
            LOGGER.debug("Could not read cache timestamp {}: {}", path, unreadable.toString());
            // Long.MIN_VALUE sorts unreadable files first, making them the first pruned.
            return Long.MIN_VALUE;
        }
    }
}
