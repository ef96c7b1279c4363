package dev.elbelia;

import com.google.gson.JsonParser;
import dev.elbelia.update.GitHubReleaseUpdater;
import net.fabricmc.api.ClientModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The start: Fabric calls onInitializeClient once. Every service is created here once and the same
 * instances are handed to everything that uses them.
 */
public final class ElbeLiaClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("elbelia");

    @Override
    public void onInitializeClient() {
        // Relative to the game's working directory, like the paths the services use themselves.
        Path dir = Path.of("config", "elbelia");
        String version = modVersion();

        GitHubReleaseUpdater updater = new GitHubReleaseUpdater(version, dir.resolve("updates"));
        // Installs a staged update now, or schedules the first check 2 hours from now.
        updater.start();

        LOGGER.info("ElbeLia {} started", version);
    }

    /** The version in fabric.mod.json, the same one the updater checks releases against. */
    private static String modVersion() {
        try (var stream = ElbeLiaClient.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().get("version").getAsString();
        } catch (Exception missing) {
            return "0.0.0";
        }
    }
}
