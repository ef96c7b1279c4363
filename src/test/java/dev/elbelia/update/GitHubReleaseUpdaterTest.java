package dev.elbelia.update;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.servers.StandIns;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitHubReleaseUpdaterTest {
    @TempDir
    Path dir;

    /**
     * Builds an in-memory jar holding only a fabric.mod.json with the given text, enough for the
     * metadata checks.
     */
    private static byte[] jar(String metadata) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(metadata.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void versionsAndAssetUrls() {
        // As asserted, a leading v is ignored, 1.2 and 1.2.0 count as equal so neither is newer,
        // and 1.3-beta still beats 1.2.9.
        assertTrue(GitHubReleaseUpdater.isNewer("v2.1", "2.0.9"));
        assertFalse(GitHubReleaseUpdater.isNewer("1.2", "1.2.0"));
        assertTrue(GitHubReleaseUpdater.isNewer("1.3-beta", "1.2.9"));
        // Of these three, only the https URL on github.com passes; plain http or another host is
        // refused.
        assertTrue(GitHubReleaseUpdater.trustedAsset(URI.create("https://github.com/example-maintainer/ElbeLia/releases/download/v2/elbelia.jar")));
        assertFalse(GitHubReleaseUpdater.trustedAsset(URI.create("http://github.com/example-maintainer/ElbeLia/releases/download/v2/elbelia.jar")));
        assertFalse(GitHubReleaseUpdater.trustedAsset(URI.create("https://example.org/example-maintainer/ElbeLia/releases/download/v2/elbelia.jar")));
    }

    @Test
    void releaseJarMustBeThisModForTheSameMinecraft() throws Exception {
        String good = "{\"id\":\"elbelia\",\"version\":\"2.1.0\",\"environment\":\"client\",\"depends\":{\"minecraft\":\"~26.1\"}}";
        assertDoesNotThrow(() -> GitHubReleaseUpdater.validateModMetadata(jar(good), "v2.1.0", "~26.1"));
        // A mismatch in version, Minecraft range or mod id raises SecurityException, as do bytes
        // that are not a zip; the expected version may carry a leading v.
        assertThrows(SecurityException.class, () -> GitHubReleaseUpdater.validateModMetadata(jar(good), "2.2.0", "~26.1"));
        assertThrows(SecurityException.class, () -> GitHubReleaseUpdater.validateModMetadata(jar(good), "2.1.0", "~26.2"));
        assertThrows(SecurityException.class, () -> GitHubReleaseUpdater.validateModMetadata(jar(good.replace("elbelia", "other")), "2.1.0", "~26.1"));
        assertThrows(SecurityException.class, () -> GitHubReleaseUpdater.validateModMetadata(new byte[] {1, 2}, "2.1.0", "~26.1"));
    }

    @Test
    void pendingUpdateIsCheckedBeforeItInstalls() throws Exception {
        // The recorded checksum does not match these three bytes, so start leaves the state at
        // ERROR instead of installing. The current version is reported without its v.
        Files.write(dir.resolve("elbelia-2.1.0.jar"), new byte[] {1, 2, 3});
        Files.writeString(dir.resolve("pending.json"), "{\"fileName\":\"elbelia-2.1.0.jar\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        try (GitHubReleaseUpdater updater = new GitHubReleaseUpdater("v2.0.0", dir)) {
            updater.start();
            assertEquals(GitHubReleaseUpdater.State.ERROR, updater.status().state());
            assertEquals("2.0.0", updater.status().currentVersion());
        }
        // A matching checksum passes; from a classes directory there is no jar to replace, so it stays staged.
        Files.writeString(dir.resolve("pending.json"), "{\"fileName\":\"elbelia-2.1.0.jar\",\"sha256\":\"039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81\"}");
        try (GitHubReleaseUpdater updater = new GitHubReleaseUpdater("2.0.0", dir)) {
            updater.start();
            assertEquals(GitHubReleaseUpdater.State.STAGED, updater.status().state());
        }
    }

    @Test
    void theScheduledCheckDownloadsVerifiesAndStagesTheLatestRelease() throws Exception {
        StandIns.start();
        try (GitHubReleaseUpdater updater = new GitHubReleaseUpdater("2.0.0", dir)) {
            // The private check is called by reflection so the test does not wait for the
            // schedule.
            Method check = GitHubReleaseUpdater.class.getDeclaredMethod("checkSafely");
            check.setAccessible(true);
            check.invoke(updater);
            assertEquals(new GitHubReleaseUpdater.Status(GitHubReleaseUpdater.State.STAGED, "Update staged; it will install on next launch", "2.0.0", "2.1.0"),
                    updater.status());
        }
        // pending.json must record the downloaded file's name and its SHA-256 in lowercase hex, in
        // exactly this JSON form.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dir.resolve("elbelia-2.1.0.jar"))));
        assertEquals("{\"fileName\":\"elbelia-2.1.0.jar\",\"sha256\":\"" + sha256 + "\"}", Files.readString(dir.resolve("pending.json")));
    }
}
