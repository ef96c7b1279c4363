package standin.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: starts the stand-in servers once per test JVM on 127.0.0.1:443 (the surefire
 * settings point the mod's host names there), with a copy of the sample Hypixel data in which the
 * late listing appears after two seconds instead of twenty.
 */
public final class StandIns {
    /**
     * Null until start; calling backend() before that throws NullPointerException.
     */
    private static StandInServers servers;

    public static BackendStandIn backend() {
        return servers.backend();
    }

    private StandIns() {}

    public static synchronized void start() throws Exception {
        if (servers != null) return;
        Path root = Path.of(System.getProperty("basedir", "."));
        // The data is copied to a temporary directory, so the stub files themselves are never
        // rewritten.
        Path data = Files.createTempDirectory("hypixel");
        try (var files = Files.list(root.resolve("stubs/hypixel"))) {
            for (Path file : files.toList()) Files.copy(file, data.resolve(file.getFileName()));
        }
        JsonObject auctions = JsonParser.parseString(Files.readString(data.resolve("auctions.json"))).getAsJsonObject();
        for (JsonElement auction : auctions.getAsJsonArray("auctions")) {
            // Only auctions that already have a listing delay are shortened to two seconds; the
            // others are left as they are.
            if (auction.getAsJsonObject().has("listed_after_seconds")) auction.getAsJsonObject().addProperty("listed_after_seconds", 2);
        }
        Files.writeString(data.resolve("auctions.json"), auctions.toString());
        servers = new StandInServers("127.0.0.1", 443, root.resolve("target/standin/keystore.p12"), data, root.resolve("stubs/backend"), root.resolve("stubs/github")).start();
    }
}
