/*
 * Masks a token for display and strips it from messages so log or status text never shows the full
 * value.
 */
package dev.elbelia.util;

public final class SecretRedactor {
    private SecretRedactor() {
    }

    public static String mask(String token) {
        if (token == null || token.isBlank()) {
            return "Not configured";
        }
        if (token.length() < 8) {
            return "••••••••";
        }
        // Keeps the first and last three characters, so "abcdefghij" becomes "abc••••••••hij".
        return token.substring(0, 3) + "••••••••" + token.substring(token.length() - 3);
    }

    public static String redact(String message, String token) {
        if (token == null || token.isBlank()) {
            return message;
        }
        return message.replace(token, "[REDACTED]");
    }
}
