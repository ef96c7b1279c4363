/*
 * Persists the provider's durable sequence counters and at most one unacknowledged outbound event
 * as a JSON file, and restores them. load returns empty state when the file is missing, belongs to
 * another agent or fails validation, and copies a failing file aside first. save validates before
 * writing a temporary sibling that then replaces the file. Both methods synchronize on the store,
 * and validation also passes the pending event to ProviderWireCodec.resume.
 */
package dev.elbelia.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelemetryResumeStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("elbelia-provider-resume");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final int CURRENT_VERSION = 1;
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:-]{8,128}");
    private static final Set<PosixFilePermission> OWNER_ONLY = Set.of(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    private final Path path;

    /**
     * An outbound event that was written but not yet acknowledged, with json holding its
     * serialized form.
     */
    public record Pending(long sequence, String eventId, String eventType, String json, boolean critical) {}

    /**
     * validate requires acknowledged to be at most outbound. Outbound must equal acknowledged when
     * pending is null, and otherwise equal acknowledged+1 with pending.sequence equal to outbound,
     * for example outbound 5, acknowledged 4 and pending sequence 5.
     */
    public record State(
            int version,
            String agentId,
            long outboundDurable,
            long acknowledgedOutboundDurable,
            long inboundDurable,
            Pending pending) {
        public static State empty(String agentId) {
            return new State(CURRENT_VERSION, agentId == null ? "" : agentId, 0, 0, 0, null);
        }
    }

    public TelemetryResumeStore(Path path) {
        this.path = path;
    }

    public synchronized State load(String expectedAgentId) {
        // The agent id is stripped, and null is treated as empty, before it is compared.
        String agentId = expectedAgentId == null ? "" : expectedAgentId.strip();
        if (!Files.exists(path)) {
            return State.empty(agentId);
        }
        try {
            ownerOnly(path);
            State state = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), State.class);
            validate(state);
            // State saved for a different agent is silently replaced by empty state and is not
            // copied aside.
            return state.agentId().equals(agentId) ? state : State.empty(agentId);
        } catch (Exception error) {
            // Any failure, whether setting permissions, reading, parsing or validating, keeps a
            // copy of the file and falls back to empty state. Only a category is logged, never the
            // exception message.
            preserveInvalid();
            LOGGER.warn("Provider resume state was invalid and has been preserved: {}", category(error));
            return State.empty(agentId);
        }
    }

    public synchronized void save(State state) {
        // Validation runs before any I/O, so invalid state surfaces as IllegalArgumentException
        // rather than the wrapped IllegalStateException.
        validate(state);
        try {
            Files.createDirectories(path.getParent());
            // Writes to a .tmp sibling and then moves it over the target; the move is atomic only
            // where the filesystem supports it.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(state), StandardCharsets.UTF_8);
            ownerOnly(temporary);
            try {
                Files.move(
                        temporary,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            ownerOnly(path);
        } catch (Exception error) {
            throw new IllegalStateException("provider_resume_save_failed", error);
        }
    }

    /**
     * The pending eventId must match ID, and the type must be 1 to 64 characters and not a
     * transport type. The json must be non-blank, no larger than MAX_FRAME_BYTES in UTF-8 bytes
     * and free of credential material.
     */
    private static void validate(State state) {
        if (state == null || state.version() != CURRENT_VERSION || state.agentId() == null
                || state.agentId().length() > 128 || state.outboundDurable() < 0
                || state.acknowledgedOutboundDurable() < 0
                || state.acknowledgedOutboundDurable() > state.outboundDurable()
                || state.inboundDurable() < 0) {
            throw new IllegalArgumentException("provider_resume_invalid");
        }
        Pending pending = state.pending();
        if (pending == null) {
            if (state.outboundDurable() != state.acknowledgedOutboundDurable()) {
                throw new IllegalArgumentException("provider_resume_invalid");
            }
            return;
        }
        if (state.outboundDurable() != state.acknowledgedOutboundDurable() + 1
                || pending.sequence() != state.outboundDurable() || !ID.matcher(value(pending.eventId())).matches()
                || value(pending.eventType()).isBlank() || value(pending.eventType()).length() > 64
                || ProviderWireCodec.providerTransport(pending.eventType()) || value(pending.json()).isBlank()
                || pending.json().getBytes(StandardCharsets.UTF_8).length > ProviderWireCodec.MAX_FRAME_BYTES
                || TelemetrySanitizer.containsCredentialMaterial(pending.json())) {
            throw new IllegalArgumentException("provider_resume_invalid");
        }
        // The returned value is not used; any exception from rebuilding the event propagates as a
        // validation failure.
        new ProviderWireCodec().resume(
                pending.sequence(), pending.eventId(), pending.eventType(), state.agentId(), pending.json(), pending.critical());
    }

    private void preserveInvalid() {
        try {
            if (!Files.exists(path)) {
                return;
            }
            // The copy is named with .invalid- and the current epoch milliseconds, and errors here
            // are swallowed so that load can still return.
            Path preserved = path.resolveSibling(path.getFileName() + ".invalid-" + Instant.now().toEpochMilli());
            Files.copy(path, preserved);
            ownerOnly(preserved);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a missing POSIX permission model is ignored; an IOException propagates and fails the
     * enclosing load or save.
     */
    private static void ownerOnly(Path value) throws IOException {
        try {
            Files.setPosixFilePermissions(value, OWNER_ONLY);
        } catch (UnsupportedOperationException ignored) {
            // The filesystem has no POSIX permission model; permissions are left as they are.
        }
    }

    /**
     * Validation failures are logged as invalid, and all other errors as read failures.
     */
    private static String category(Exception error) {
        return error instanceof IllegalArgumentException ? "provider_resume_invalid" : "provider_resume_read_failed";
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
