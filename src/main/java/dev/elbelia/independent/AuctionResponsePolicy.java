/*
 * Checks a Hypixel HTTP response before its body is parsed, and reads the rate-limit and
 * Retry-After headers. requireJson turns any non-200 status into an HttpStatusException that
 * carries the server's suggested delay, which AdaptiveRetryPolicy finds through the cause chain.
 * Its other rejections are plain IllegalStateExceptions. Missing or malformed header values fall
 * back to sentinels instead of throwing: -1 for rate-limit numbers, and 0 for the reset time and
 * for Retry-After.
 */
package dev.elbelia.independent;

import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class AuctionResponsePolicy {
    static final int MAX_AUCTION_PAGE_BYTES = 16 * 1024 * 1024;
    static final int MAX_RESOURCE_BYTES = 32 * 1024 * 1024;
    private AuctionResponsePolicy() {}

    static String requireJson(HttpResponse<String> response, int maximumBytes) {
        int status = response.statusCode();
        // Only exactly 200 passes, so 204 or 304 are errors too. The Retry-After delay is measured
        // against the local clock at this moment.
        if (status != 200) {
            throw new HttpStatusException(status, retryAfterMillis(
                    response.headers(), System.currentTimeMillis()),
                    "Hypixel HTTP " + status);
        }
        String body = response.body();
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("Hypixel returned an empty JSON body");
        }
        // Size is measured in UTF-8 bytes, not chars, so a body of multi-byte characters can
        // exceed the limit while its length() does not.
        int bytes = body.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > maximumBytes) {
            throw new IllegalStateException("Hypixel response exceeded " + maximumBytes + " bytes");
        }
        String contentType = response.headers().firstValue("content-type")
                .orElse("").toLowerCase(Locale.ROOT);
        // A missing content-type is accepted; a value that is present must mention json, so
        // application/json; charset=utf-8 passes and text/html fails.
        if (!contentType.isBlank() && !contentType.contains("json")) {
            throw new IllegalStateException("Hypixel returned non-JSON content type " + contentType);
        }
        String stripped = body.stripLeading();
        // Leading whitespace is skipped only for this check; the body is returned unstripped.
        if (!stripped.startsWith("{") && !stripped.startsWith("[")) {
            throw new IllegalStateException("Hypixel response did not begin with a JSON object or array");
        }
        return body;
    }

    static RateLimit rateLimit(HttpHeaders headers, long nowMillis) {
        long remaining = longHeader(headers, "ratelimit-remaining", -1);
        long limit = longHeader(headers, "ratelimit-limit", -1);
        long resetSeconds = longHeader(headers, "ratelimit-reset", -1);
        // ratelimit-reset is read as seconds from now, and a missing or malformed value leaves
        // resetAt at 0, which describe shows as unknown. A reset of 30 at now 1000 gives 31000.
        long resetAt = resetSeconds < 0 ? 0 : nowMillis + resetSeconds * 1_000L;
        return new RateLimit(limit, remaining, resetAt);
    }

    static long retryAfterMillis(HttpHeaders headers, long nowMillis) {
        String raw = headers.firstValue("retry-after").orElse("").strip();
        if (raw.isEmpty()) return 0;
        try {
            // The numeric form is in seconds and may have a fraction: 1.5 gives 1500 ms, 0 gives
            // the 250 floor, and 600 gives the 120000 ceiling.
            return Math.clamp(Math.round(Double.parseDouble(raw) * 1_000.0), 250L, 120_000L);
        } catch (NumberFormatException ignored) {
            try {
                // Otherwise the HTTP-date form is tried. A date already in the past clamps up to
                // 250 ms, and anything unparseable means no server hint (0).
                long target = ZonedDateTime.parse(
                        raw, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                return Math.clamp(target - nowMillis, 250L, 120_000L);
            } catch (Exception malformed) { return 0; }
        }
    }

    static int utf8Bytes(String value) {
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static long longHeader(HttpHeaders headers, String name, long fallback) {
        // A missing header parses the fallback's own text, so the fallback is returned in that
        // case too.
        try { return Long.parseLong(headers.firstValue(name).orElse(Long.toString(fallback))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    record RateLimit(long limit, long remaining, long resetAtMillis) {
        /**
         * A remaining of -1 means the header was absent and never counts as nearly exhausted; 0, 1
         * or 2 does.
         */
        boolean nearlyExhausted() { return remaining >= 0 && remaining <= 2; }
        String describe() {
            return limit < 0 ? "not supplied" : remaining + "/" + limit + " remaining; reset " +
                    (resetAtMillis <= 0 ? "unknown" : Instant.ofEpochMilli(resetAtMillis));
        }
    }

    /**
     * Extends IllegalStateException, so callers that catch that type also see status failures.
     */
    static final class HttpStatusException extends IllegalStateException {
        private final int status;
        private final long retryAfterMillis;
        HttpStatusException(int status, long retryAfterMillis, String message) {
            super(message); this.status = status; this.retryAfterMillis = retryAfterMillis;
        }
        int status() { return status; }
        long retryAfterMillis() { return retryAfterMillis; }
    }
}
