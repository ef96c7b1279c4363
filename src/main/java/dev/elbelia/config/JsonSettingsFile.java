package dev.elbelia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One settings record in a pretty JSON file, for the settings managers. A missing file is written
 * with defaults; an empty or unreadable one is kept as name.invalid-millis and defaults are used.
 * Writes go through a sibling .tmp file and a move, so a partial write never replaces the file.
 */
public final class JsonSettingsFile<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-settings");

    private final Path path;
    private final Class<T> type;

    public JsonSettingsFile(Path path, Class<T> type) {
        this.path = path;
        this.type = type;
    }

    /** The stored value passed through validate, or defaults when there is none to read. */
    public T load(T defaults, UnaryOperator<T> validate) {
        try {
            // Gson yields null for an empty file, which takes the invalid path below instead of
            // throwing.
            T loaded = GSON.fromJson(Files.readString(path), type);
            if (loaded != null) return validate.apply(loaded);
            preserveInvalid();
        } catch (NoSuchFileException missing) {
            // Defaults are written as they are, without validate, so they must already be valid.
            return save(defaults);
        } catch (Exception error) {
            LOGGER.warn("Could not load {}; defaults are used: {}", path.getFileName(), error.getClass().getSimpleName());
            preserveInvalid();
        }
        // The broken file itself is left in place until the next save replaces it; the copy keeps
        // its content.
        return defaults;
    }

    /** Returns the value even when writing fails, so the caller's in-memory settings still change. */
    public T save(T value) {
        try {
            Files.createDirectories(path.getParent());
            // The temporary file is a sibling so the move stays on one file system and can be
            // atomic.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Where atomic moves are not supported, the replace is a plain move, and a crash
                // during it can still leave the file partly written.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            LOGGER.warn("Could not save {}: {}", path.getFileName(), error.getClass().getSimpleName());
        }
        return value;
    }

    private void preserveInvalid() {
        try {
            // The millisecond suffix keeps earlier copies. Files.copy without REPLACE_EXISTING
            // fails rather than overwrite a copy of the same name.
            Files.copy(path, path.resolveSibling(path.getFileName() + ".invalid-" + Instant.now().toEpochMilli()));
        } catch (Exception error) {
            LOGGER.warn("Could not preserve invalid {}: {}", path.getFileName(), error.getClass().getSimpleName());
        }
    }
}
