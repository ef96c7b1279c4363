/*
 * Keeps the running client mod current from the latest GitHub release in two phases. A background
 * check reads the release JSON, picks a jar asset and its ".sha256" sibling, downloads both,
 * verifies the hash and the jar's Fabric metadata against the running mod, and stages the jar plus
 * a pending.json record in the update directory. On the next start, before any check is scheduled,
 * the pending record is re-hashed and the staged jar replaces the running jar through a temporary
 * copy. Every outcome is published as a single Status snapshot that callers poll.
 */
package dev.elbelia.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.elbelia.ElbeLiaClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Verified GitHub Releases updater with complete pre-restart staging. */
public final class GitHubReleaseUpdater implements AutoCloseable {
    private static final URI LATEST = URI.create("https://api.github.com/repos/example-maintainer/ElbeLia/releases/latest");
    /**
     * Size cap for a downloaded jar: 32 MiB, or 33,554,432 bytes; a larger body is rejected before
     * hashing.
     */
    private static final long MAX_JAR_BYTES = 32L * 1024L * 1024L;
    public enum State { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, STAGED, INSTALLED, ERROR }
    public record Status(State state, String message, String currentVersion, String availableVersion) {}
    private record Release(String version, String jarName, URI jarUrl, URI checksumUrl) {}
    private record Pending(String fileName, String sha256) {}
    private final String currentVersion;
    private final Path updateDirectory;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * A single daemon thread means checks never overlap and never keep the JVM alive at exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "elbelia-updater"); t.setDaemon(true); return t; });
    /**
     * Each transition replaces the whole record, and the field is volatile, so readers on other
     * threads see one consistent snapshot.
     */
    private volatile Status status = new Status(State.IDLE, "Waiting for update check", currentVersionPlaceholder(), "");

    public GitHubReleaseUpdater(String currentVersion, Path updateDirectory) {
        // A leading "v" is dropped, so "v1.2.0" is stored as "1.2.0"; null becomes "0.0.0".
        this.currentVersion = normalizeVersion(currentVersion);
        this.updateDirectory = updateDirectory;
        this.status = new Status(State.IDLE, "Waiting for update check", this.currentVersion, "");
    }

    public Status status() { return status; }
    public void start() {
        // When a staged jar was just installed, no checks are scheduled this session. A false
        // result (nothing pending, a development run or a failed install) still schedules them.
        // The first check runs after two hours, and each later one six hours after the previous
        // one finishes.
        if (applyPending()) return;
        executor.scheduleWithFixedDelay(this::checkSafely, 2L, 6L, TimeUnit.HOURS);
    }

    /**
     * Every exception is caught because a scheduleWithFixedDelay task that throws gets no further
     * runs. Only the exception's class name is logged.
     */
    private void checkSafely() {
        try { check(); }
        catch (Exception error) {
            ElbeLiaClient.LOGGER.warn("ElbeLia update check failed: {}", error.getClass().getSimpleName());
            // availableVersion is carried over from the status at the moment of failure, which
            // check has already reset to "" or set to the parsed release.
            status = new Status(State.ERROR, "Update check failed; current mod was kept", currentVersion, status.availableVersion());
        }
    }

    private void check() throws Exception {
        status = new Status(State.CHECKING, "Checking GitHub Releases", currentVersion, "");
        var request = HttpRequest.newBuilder(LATEST).timeout(Duration.ofSeconds(12))
            .header("Accept", "application/vnd.github+json").header("X-GitHub-Api-Version", "2022-11-28")
            .header("User-Agent", "ElbeLia/" + currentVersion).GET().build();
        var response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // The latest-release endpoint answers 404 when no release exists, so this counts as up to
        // date, not as an error.
        if (response.statusCode() == 404) { status = new Status(State.CURRENT, "No stable GitHub release is published yet", currentVersion, ""); return; }
        if (response.statusCode() != 200) throw new IllegalStateException("GitHub HTTP " + response.statusCode());
        // orElseThrow raises when no usable jar and checksum pair was found, and checkSafely turns
        // that into ERROR.
        var release = parseRelease(JsonParser.parseString(response.body()).getAsJsonObject()).orElseThrow();
        // Equal or older versions end as CURRENT; the release's version is still reported.
        if (!isNewer(release.version(), currentVersion)) { status = new Status(State.CURRENT, "ElbeLia is up to date", currentVersion, release.version()); return; }
        status = new Status(State.AVAILABLE, "Verified release found", currentVersion, release.version());
        stage(release);
    }

    private void stage(Release release) throws Exception {
        status = new Status(State.DOWNLOADING, "Downloading and verifying " + release.version(), currentVersion, release.version());
        var checksumBytes = download(release.checksumUrl(), 64 * 1024);
        // Only the first whitespace-separated token is kept, so both a bare hash and "hash
        // filename" files parse; it is lowercased to match HexFormat's lowercase output.
        var expected = new String(checksumBytes, StandardCharsets.UTF_8).strip().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (!expected.matches("[0-9a-f]{64}")) throw new SecurityException("Invalid SHA-256 asset");
        var jar = download(release.jarUrl(), MAX_JAR_BYTES);
        var actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        // Both sides are lowercase hex as ASCII bytes, compared with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII))) throw new SecurityException("Release checksum mismatch");
        // Beyond the hash, the jar must identify as this mod at the release version and declare
        // the same Minecraft dependency string as the running mod.
        validateModMetadata(jar, release.version(), currentMinecraftRequirement());

        Files.createDirectories(updateDirectory);
        var staged = updateDirectory.resolve(release.jarName()).normalize();
        // Normalizing and comparing the parent rejects asset names that carry path segments, such
        // as "../x.jar" or "sub/x.jar".
        if (!staged.getParent().equals(updateDirectory.normalize())) throw new SecurityException("Unsafe asset name");
        var temporary = staged.resolveSibling(staged.getFileName() + ".tmp");
        Files.write(temporary, jar);
        // Writing to ".tmp" and then moving keeps a partly written jar from ever sitting under the
        // final name.
        moveReplacing(temporary, staged);
        // pending.json is written last and is the marker applyPending looks for, so it exists only
        // after the verified jar is in place; it records the hash of the verified bytes.
        Files.writeString(updateDirectory.resolve("pending.json"), "{\"fileName\":\"" + release.jarName() + "\",\"sha256\":\"" + actual + "\"}", StandardCharsets.UTF_8);
        status = new Status(State.STAGED, "Update staged; it will install on next launch", currentVersion, release.version());
    }

    /**
     * Returns true only after the running jar was replaced. On any failure it logs, sets ERROR and
     * returns false, and the staged files stay for the next launch.
     */
    private boolean applyPending() {
        try {
            var metadata = updateDirectory.resolve("pending.json");
            if (!Files.isRegularFile(metadata)) return false;
            var pending = new Gson().fromJson(Files.readString(metadata), Pending.class);
            if (pending == null || pending.fileName() == null || pending.sha256() == null) throw new SecurityException("Invalid pending update");
            var staged = updateDirectory.resolve(pending.fileName()).normalize();
            if (!staged.getParent().equals(updateDirectory.normalize()) || !Files.isRegularFile(staged)) throw new SecurityException("Missing pending jar");
            var actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(staged)));
            // Re-hashing catches a staged jar that changed after it was verified.
            if (!actual.equalsIgnoreCase(pending.sha256())) throw new SecurityException("Pending checksum mismatch");
            // The code source location is the jar, or class directory, this class was loaded from.
            var source = GitHubReleaseUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            var currentJar = Path.of(source).toAbsolutePath().normalize();
            // Loaded from a class directory, there is no jar to replace, so the staged files are
            // kept and false lets checks still run.
            if (!currentJar.getFileName().toString().endsWith(".jar")) { status = new Status(State.STAGED, "Update staged (development environment; not installed)", currentVersion, ""); return false; }
            var temporary = currentJar.resolveSibling(currentJar.getFileName() + ".update.tmp");
            Files.copy(staged, temporary, StandardCopyOption.REPLACE_EXISTING);
            // The staged copy is kept until the move into place succeeds, so a failed replacement
            // loses nothing.
            moveReplacing(temporary, currentJar);
            Files.deleteIfExists(staged);
            // Cleanup happens only after the running jar was replaced.
            Files.deleteIfExists(metadata);
            status = new Status(State.INSTALLED, "Update installed; restart Minecraft once more", currentVersion, "");
            return true;
        } catch (Exception error) {
            ElbeLiaClient.LOGGER.warn("Pending ElbeLia update was not installed; old jar kept: {}", error.toString());
            status = new Status(State.ERROR, "Pending update could not install; old jar was kept", currentVersion, "");
            return false;
        }
    }

    private byte[] download(URI uri, long maximum) throws Exception {
        // The host and path are checked before any request is sent.
        if (!trustedAsset(uri)) throw new SecurityException("Untrusted release asset URL");
        var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).header("User-Agent", "ElbeLia/" + currentVersion).GET().build();
        var response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // A non-200 status or an oversized body is rejected without returning any bytes.
        if (response.statusCode() != 200 || response.body().length > maximum) throw new IllegalStateException("Invalid release asset response");
        return response.body();
    }

    /**
     * Empty when tag_name or assets is missing, no jar qualifies, no checksum asset matches, or
     * either URL fails trustedAsset.
     */
    private static Optional<Release> parseRelease(JsonObject root) {
        if (!root.has("tag_name") || !root.has("assets")) return Optional.empty();
        String version = normalizeVersion(root.get("tag_name").getAsString());
        String jarName = null; URI jar = null; URI checksum = null;
        for (var assetElement : root.getAsJsonArray("assets")) {
            var asset = assetElement.getAsJsonObject();
            String name = asset.get("name").getAsString(); URI url = URI.create(asset.get("browser_download_url").getAsString());
            // Names containing "sources" or "dev" are skipped, e.g. "elbelia-1.3.0-sources.jar";
            // if several jars qualify, the last one wins.
            if (name.endsWith(".jar") && !name.contains("sources") && !name.contains("dev")) { jarName = name; jar = url; }
        }
        if (jarName == null) return Optional.empty();
        for (var assetElement : root.getAsJsonArray("assets")) {
            var asset = assetElement.getAsJsonObject();
            // The checksum asset must be named exactly the jar name plus ".sha256", e.g.
            // "elbelia-1.3.0.jar.sha256".
            if (asset.get("name").getAsString().equals(jarName + ".sha256")) checksum = URI.create(asset.get("browser_download_url").getAsString());
        }
        return jar != null && checksum != null && trustedAsset(jar) && trustedAsset(checksum) ? Optional.of(new Release(version, jarName, jar, checksum)) : Optional.empty();
    }

    static void validateModMetadata(byte[] jar, String expectedVersion, String expectedMinecraftRequirement) {
        if (jar == null || jar.length == 0 || expectedMinecraftRequirement == null || expectedMinecraftRequirement.isBlank()) throw new SecurityException("Invalid mod compatibility input");
        JsonObject metadata = null;
        try (var zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!"fabric.mod.json".equals(entry.getName())) continue;
                // A second fabric.mod.json entry is rejected, so the identity checked below can't
                // be ambiguous.
                if (metadata != null) throw new SecurityException("Duplicate Fabric metadata");
                // Reading one byte past 64 KiB tells an entry of exactly 65,536 bytes from a
                // larger one.
                byte[] raw = zip.readNBytes(64 * 1024 + 1);
                if (raw.length > 64 * 1024) throw new SecurityException("Fabric metadata is too large");
                metadata = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (SecurityException security) {
            // SecurityExceptions pass through unchanged so their messages survive; any other parse
            // or I/O error is wrapped below.
            throw security;
        } catch (Exception invalid) {
            throw new SecurityException("Invalid ElbeLia release jar", invalid);
        }
        // Missing fields compare as "", so an absent id, version or environment fails. Versions
        // are normalized first, so tag "v1.3.0" matches metadata "1.3.0".
        if (metadata == null
                || !"elbelia".equals(metadata.has("id") ? metadata.get("id").getAsString() : "")
                || !normalizeVersion(expectedVersion).equals(normalizeVersion(metadata.has("version") ? metadata.get("version").getAsString() : ""))
                || !"client".equals(metadata.has("environment") ? metadata.get("environment").getAsString() : "")) throw new SecurityException("Release jar identity does not match ElbeLia");
        // A non-object depends or a non-primitive minecraft value gives "", which can't equal the
        // expected requirement because it is non-blank.
        var depends = metadata.has("depends") && metadata.get("depends").isJsonObject() ? metadata.getAsJsonObject("depends") : new JsonObject();
        String requiredMinecraft = depends.has("minecraft") && depends.get("minecraft").isJsonPrimitive()
                ? depends.get("minecraft").getAsString() : "";
        // The release must declare exactly the same Minecraft requirement as the running mod.
        if (!expectedMinecraftRequirement.equals(requiredMinecraft))
            throw new SecurityException("Release jar targets a different Minecraft version");
    }

    /**
     * Reads the running mod's own fabric.mod.json from the class path. A blank requirement is
     * rejected, so the comparison can never pass on two empty strings.
     */
    private static String currentMinecraftRequirement() {
        try (var stream = GitHubReleaseUpdater.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (stream == null) throw new SecurityException("Current Fabric metadata is unavailable");
            byte[] raw = stream.readNBytes(64 * 1024 + 1);
            if (raw.length > 64 * 1024) throw new SecurityException("Current Fabric metadata is too large");
            var metadata = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            var depends = metadata.getAsJsonObject("depends");
            String requirement = depends != null && depends.has("minecraft") ? depends.get("minecraft").getAsString() : "";
            if (requirement.isBlank()) throw new SecurityException("Current Minecraft compatibility is unavailable");
            return requirement;
        } catch (SecurityException security) {
            throw security;
        } catch (Exception invalid) {
            throw new SecurityException("Current Fabric metadata is invalid", invalid);
        }
    }

    /**
     * Requires https, host github.com and a path under this project's release downloads.
     */
    public static boolean trustedAsset(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && "github.com".equalsIgnoreCase(uri.getHost())
            && uri.getPath().startsWith("/example-maintainer/ElbeLia/releases/download/");
    }
    /**
     * Compares numeric parts left to right, and missing parts count as 0: "1.10.0" against "1.9.9"
     * gives true because 10 > 9, and "1.2" against "1.2.0" gives false.
     */
    public static boolean isNewer(String candidate, String current) {
        var left = versionParts(candidate); var right = versionParts(current);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int a = i < left.length ? left[i] : 0, b = i < right.length ? right[i] : 0;
            if (a != b) return a > b;
        }
        return false;
    }
    private static int[] versionParts(String value) {
        var parts = normalizeVersion(value).split("\\."); var numbers = new int[parts.length];
        // Everything from the first non-digit is cut, so "3-beta" gives 3; a part that leaves no
        // digits, like "beta", or overflows int becomes 0.
        for (int i = 0; i < parts.length; i++) try { numbers[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", "")); } catch (Exception ignored) { numbers[i] = 0; }
        return numbers;
    }
    /**
     * Only one leading "v" or "V" is removed, and surrounding whitespace is stripped.
     */
    private static String normalizeVersion(String value) { return value == null ? "0.0.0" : value.strip().replaceFirst("^[vV]", ""); }
    private static void moveReplacing(Path source, Path target) throws IOException {
        // Tries an atomic replace first and falls back to a plain replacing move when the
        // filesystem can't do atomic moves.
        try { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
    }
    private static String currentVersionPlaceholder() { return "0.0.0"; }
    /**
     * shutdownNow also interrupts a check that is in progress.
     */
    @Override public void close() { executor.shutdownNow(); }
}
