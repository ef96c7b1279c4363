/*
 * Checks that the device credential store writes the token in a form that does not show it in
 * plain text and reads it back. An unreadable record loads as an empty token with an error code,
 * not an exception.
 */
package dev.elbelia.hosted;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DeviceCredentialStoreTest {
    @TempDir
    Path dir;

    @Test
    void tokenIsStoredEncryptedAndACorruptFileLoadsEmptyWithAnError() throws Exception {
        Path file = dir.resolve("hosted-device.json");
        // A missing file loads as an empty token with an empty error.
        assertEquals(new DeviceCredentialStore.Loaded("", ""), new DeviceCredentialStore(file).load());
        new DeviceCredentialStore(file).save("dev_secret_token_value_1234", 3L);
        // The file on disk never contains the raw token text.
        assertFalse(Files.readString(file).contains("dev_secret_token_value_1234"));
        assertEquals(new DeviceCredentialStore.Loaded("dev_secret_token_value_1234", ""), new DeviceCredentialStore(file).load());
        // A backend settings manager in the same folder returns the saved token as its hosted
        // bearer.
        assertEquals("dev_secret_token_value_1234", new BackendSettingsManager(dir.resolve("backend.json")).hostedBearer());

        Files.writeString(file, "{\"version\":1,\"iv\":\"AAAAAAAAAAAAAAAA\",\"token\":\"AAAA\"}");
        // This record has the expected fields but does not decrypt to a token. The load reports
        // credential_unreadable instead of throwing.
        assertEquals(new DeviceCredentialStore.Loaded("", "credential_unreadable"), new DeviceCredentialStore(file).load());
    }
}
