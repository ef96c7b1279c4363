/*
 * Keeps one device token encrypted on disk and reads it back. save encrypts with a fresh IV under
 * the key from key(true), which creates the key file on first use, and write replaces each file
 * through a temporary sibling. load decrypts with key(false), which never creates a key, and turns
 * every failure into an empty token with a short error code.
 */
package dev.elbelia.hosted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hosted device token, AES-GCM encrypted in an owner-only JSON file. The key is a random
 * AES-256 key in an owner-only sibling file (name.key), made at the first save.
 */
public final class DeviceCredentialStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-hosted-credential");
    private static final Set<PosixFilePermission> OWNER_ONLY = Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    /** deviceToken is "" when none is stored; error is "" when loading went well, else a short code. */
    public record Loaded(String deviceToken, String error) {}

    private final Path path;
    private final Path keyPath;

    public DeviceCredentialStore(Path path) {
        this.path = path;
        // For a file named device.json, the key lives beside it in device.json.key.
        this.keyPath = path.resolveSibling(path.getFileName() + ".key");
    }

    public synchronized Loaded load() {
        try {
            JsonObject stored = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM checks its authentication tag in doFinal, so a wrong key or an altered file
            // fails there instead of yielding garbage.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.getDecoder().decode(stored.get("iv").getAsString())));
            byte[] token = cipher.doFinal(Base64.getDecoder().decode(stored.get("token").getAsString()));
            return new Loaded(new String(token, StandardCharsets.UTF_8), "");
        } catch (NoSuchFileException missing) {
            // A missing token file is the normal never-linked case and gives no error. Only when
            // the token file exists and its key file does not is credential_key_missing reported.
            return new Loaded("", missing.getFile().equals(path.toString()) ? "" : "credential_key_missing");
        } catch (Exception unreadable) {
            // Bad JSON, a missing field, bad base64 or a failed tag check all end here.
            return new Loaded("", "credential_unreadable");
        }
    }

    /** Never throws: a failed write is logged and the old file stays. */
    public synchronized void save(String token, long revision) {
        try {
            // A new random 12-byte IV for every save, since GCM must not reuse an IV under the
            // same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv));
            JsonObject stored = new JsonObject();
            stored.addProperty("version", 1);
            // Version and revision are stored unencrypted; load reads only iv and token.
            stored.addProperty("revision", revision);
            stored.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            stored.addProperty("token", Base64.getEncoder().encodeToString(cipher.doFinal((token == null ? "" : token).getBytes(StandardCharsets.UTF_8))));
            write(path, stored.toString());
        } catch (Exception error) {
            LOGGER.warn("Could not save the hosted credential: {}", error.getClass().getSimpleName());
        }
    }

    private SecretKey key(boolean create) throws Exception {
        // A key file left by an earlier save is reused, not replaced.
        if (create && !Files.exists(keyPath)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            write(keyPath, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
        }
        // The key file holds base64 text, and surrounding whitespace is stripped before decoding.
        return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyPath).strip()), "AES");
    }

    private static void write(Path target, String content) throws Exception {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            // Permissions are set on the temporary file before the move, so on POSIX systems the
            // target appears already owner-only.
            Files.setPosixFilePermissions(temporary, OWNER_ONLY);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems keep their default permissions.
        }
        try {
            // Readers see either the old file or the whole new one; where atomic moves are
            // unsupported, the plain replace below is used.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
