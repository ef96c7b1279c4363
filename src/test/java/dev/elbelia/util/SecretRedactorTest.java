/*
 * Checks masking and redaction. Blank input gives a placeholder, a five-character token is fully
 * masked, and a ten-character one keeps three characters at each end. Redaction replaces the token
 * and ignores null.
 */
package dev.elbelia.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SecretRedactorTest {
    @Test
    void masksAndRedactsTokens() {
        assertEquals("Not configured", SecretRedactor.mask(" "));
        assertEquals("••••••••", SecretRedactor.mask("short"));
        assertEquals("abc••••••••hij", SecretRedactor.mask("abcdefghij"));
        assertEquals("auth [REDACTED] failed", SecretRedactor.redact("auth abcdefghij failed", "abcdefghij"));
        assertEquals("unchanged", SecretRedactor.redact("unchanged", null));
    }
}
