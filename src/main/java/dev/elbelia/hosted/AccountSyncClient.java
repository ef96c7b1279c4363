/*
 * Links this device to an account and keeps the server told of the current filters. link checks
 * the code and posts it. A 200 answer carrying deviceToken is stored through replaceDeviceToken,
 * marks the status LINKED and triggers refresh, which posts the filters with that token as bearer.
 * Every request goes through post, and answer turns each failure into a FAILED status with a short
 * code.
 */
package dev.elbelia.hosted;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.elbelia.flips.FlipSettings;
import dev.elbelia.telemetry.ProviderEndpoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The linked ElbeLia account. A link code is traded for a device token, which is kept in the
 * encrypted credential store and is the bearer for the provider socket, rotation and the reports.
 * refresh sends the current flip filters and backend-match mode so the server filters with them.
 * Requests run on the HTTP client's threads, so callbacks may run off the client thread.
 */
public final class AccountSyncClient {
    private static final Gson GSON = new Gson();
    /**
     * Codes must match as a whole: 4 to 32 letters, digits or hyphens, so abc fails and ab-12
     * passes.
     */
    private static final Pattern LINK_CODE = Pattern.compile("[A-Za-z0-9-]{4,32}");

    /** state: NOT_LINKED, LINKING, LINKED, SYNCING, SYNCED or FAILED. */
    public record Status(String state, String profile, long revision, String lastError) {}

    private final BackendSettingsManager backend;
    private final DeviceCredentialStore credentials;
    private final Supplier<FlipSettings> filters;
    private final String clientVersion;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private volatile String deviceToken;
    private volatile Status status;

    /** Starts from the token BackendSettingsManager loaded from the same credential store. */
    public AccountSyncClient(BackendSettingsManager backend, DeviceCredentialStore credentials,
                             Supplier<FlipSettings> filters, String clientVersion) {
        this.backend = backend;
        this.credentials = credentials;
        this.filters = filters;
        this.clientVersion = clientVersion;
        this.deviceToken = backend.hostedBearer();
        // A token loaded at startup counts as LINKED before any request confirms it; profile and
        // revision stay empty until a sync answers.
        this.status = new Status(deviceToken.isBlank() ? "NOT_LINKED" : "LINKED", "", 0L, "");
    }

    /** Never null; blank while no account is linked. */
    public String deviceToken() {
        return deviceToken;
    }

    public Status status() {
        return status;
    }

    /** Stores a rotated token in place of the current one. */
    public synchronized void replaceDeviceToken(String token) {
        deviceToken = token == null ? "" : token;
        // The current revision is saved along with the token, and a null token is kept as blank.
        credentials.save(deviceToken, status.revision());
    }

    public void link(String code, Consumer<String> message) {
        if (code == null || !LINK_CODE.matcher(code).matches()) {
            message.accept("That link code is not valid.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("clientVersion", clientVersion);
        // LINKING is set before the request, keeping the profile and revision of any earlier link.
        status = new Status("LINKING", status.profile(), status.revision(), "");
        post(ProviderEndpoint.link(backend.settings().endpoint()), body, "").whenComplete((response, error) -> {
            JsonObject answer = answer(response, error);
            // A 200 answer without deviceToken is the one failure that answer() lets through. It
            // is marked invalid_response here so that the message below shows that code.
            if (answer != null && !answer.has("deviceToken")) {
                status = new Status("FAILED", status.profile(), status.revision(), "invalid_response");
            }
            if (answer == null || !answer.has("deviceToken")) {
                message.accept("Account link refused: " + status.lastError());
                return;
            }
            replaceDeviceToken(answer.get("deviceToken").getAsString());
            status = new Status("LINKED", text(answer, "profile"), status.revision(), "");
            message.accept("Account linked" + (status.profile().isBlank() ? "." : " to profile " + status.profile() + "."));
            // Runs at once with the new token, so the server gets the filters right after linking.
            refresh();
        });
    }

    public void refresh() {
        // Read once, so the blank check and the bearer that is sent use the same token even if it
        // is replaced meanwhile.
        String token = deviceToken;
        if (token.isBlank()) {
            status = new Status("NOT_LINKED", status.profile(), status.revision(), "");
            return;
        }
        JsonObject body = new JsonObject();
        body.add("filters", GSON.toJsonTree(filters.get()));
        body.addProperty("matchBackendFilters", backend.settings().matchBackendFilters());
        body.addProperty("clientVersion", clientVersion);
        status = new Status("SYNCING", status.profile(), status.revision(), "");
        post(ProviderEndpoint.accountSync(backend.settings().endpoint()), body, token).whenComplete((response, error) -> {
            JsonObject answer = answer(response, error);
            if (answer != null) {
                // Profile becomes blank when the answer lacks it. Revision is kept unless the
                // answer sends one. Failures were already recorded by answer().
                status = new Status("SYNCED", text(answer, "profile"), answer.has("revision") ? answer.get("revision").getAsLong() : status.revision(), "");
            }
        });
    }

    private CompletableFuture<HttpResponse<String>> post(URI uri, JsonObject body, String bearer) {
        // Two timeouts apply: 8 seconds to connect and 10 for the whole exchange.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("X-ElbeLia-Version", clientVersion)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // link passes a blank bearer, so its request carries no Authorization header.
        if (!bearer.isBlank()) request.header("Authorization", "Bearer " + bearer);
        return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON object of a 200 answer; otherwise null, with the failure recorded in the status. */
    private JsonObject answer(HttpResponse<String> response, Throwable error) {
        String failure;
        if (error != null) {
            failure = "connection_failed";
        } else if (response.statusCode() != 200) {
            JsonObject body = parse(response.body());
            failure = body != null && body.has("code") ? text(body, "code") : "http_" + response.statusCode();
        } else {
            // A 200 whose body is not a JSON object counts as invalid_response.
            JsonObject body = parse(response.body());
            if (body != null) return body;
            failure = "invalid_response";
        }
        status = new Status("FAILED", status.profile(), status.revision(), failure);
        return null;
    }

    private static JsonObject parse(String body) {
        try {
            // Any parse error, and any JSON that is not an object, gives null.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception invalid) {
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        // Missing keys, objects, arrays and JSON null all read as blank.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
