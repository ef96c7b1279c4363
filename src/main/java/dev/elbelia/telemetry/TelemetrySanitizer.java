package dev.elbelia.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cleans text before it leaves the client. Every method is null-safe and, except anonymize,
 * never returns null: § colour codes are dropped, control characters become spaces, the ends are
 * stripped and the text is cut to a length.
 */
final class TelemetrySanitizer {
    /**
     * Bearer tokens, JWTs, Discord webhook URLs and "token/password/secret/api key = value" pairs.
     * Event ids, UUIDs and 64-hex fingerprints do not match.
     */
    private static final Pattern CREDENTIAL = Pattern.compile(
            "(?i)bearer\\s+[A-Za-z0-9._~+/-]{8,}=*"
                    + "|eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]*"
                    + "|discord(?:app)?\\.com/api(?:/v\\d+)?/webhooks/"
                    + "|(?:token|password|passwd|secret|api[_-]?key)\"?\\s*[:=]\\s*\"?[^\\s\",]{6,}");

    private TelemetrySanitizer() {}

    static String text(String value, int maxChars) {
        if (value == null) return "";
        // "§.?" also removes a lone § at the very end. Newlines and tabs become spaces, so the
        // result stays on one line.
        String clean = value.replaceAll("§.?", "").replaceAll("\\p{Cntrl}", " ").strip();
        // Stripped again after the cut so the result never ends in a space.
        return clean.length() <= maxChars ? clean : clean.substring(0, maxChars).strip();
    }

    static String title(String value) {
        return text(value, 128);
    }

    /** A chat line with anything that looks like a credential replaced, so the frame can be sent. */
    static String chat(String raw) {
        // Cleaned before matching, so colour codes inside a token no longer split it.
        return CREDENTIAL.matcher(text(raw, 256)).replaceAll("[REDACTED]");
    }

    static String itemName(String value) {
        return text(value, 96);
    }

    static String scoreboard(String value) {
        return text(value, 96);
    }

    /** "anon_" and 16 hex of an HMAC-SHA256 under the salt: the same value and salt give the same result. */
    static String anonymize(String value, byte[] salt) {
        if (value == null || value.isBlank()) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            // Only the first 8 bytes of the MAC are kept, as 16 hex characters, giving 21
            // characters with the "anon_" prefix.
            return "anon_" + HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), 0, 8);
        } catch (Exception impossible) {
            // Any Mac failure gives null, the same as blank input.
            return null;
        }
    }

    static boolean containsCredentialMaterial(String json) {
        // Uses find, so a credential anywhere in the JSON counts.
        return json != null && CREDENTIAL.matcher(json).find();
    }
}
