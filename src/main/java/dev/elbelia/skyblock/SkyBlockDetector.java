/*
 * Decides whether the client is in SkyBlock on Hypixel by scoring text signals. Each input is
 * normalized by removing two-character "§x" formatting pairs, stripping whitespace and
 * upper-casing, and is then searched for fixed phrases. A Hypixel host adds 2, the scoreboard adds
 * 2, the tab list adds 1 and a menu title adds 1. Detection needs a score of at least 4 and a host
 * match.
 */
package dev.elbelia.skyblock;

import java.util.List;
import java.util.Locale;

public final class SkyBlockDetector {
    public Detection evaluate(String serverAddress, List<String> scoreboardLines,
            List<String> tabLines, String menuTitle) {
        // A null or blank menu title becomes an empty list, so it adds no menu points.
        return detect(new Observation(serverAddress, scoreboardLines, tabLines,
                menuTitle == null || menuTitle.isBlank() ? List.of() : List.of(menuTitle)));
    }

    public Detection detect(Observation observation) {
        int score = 0;
        String host = normalize(observation.serverAddress());
        // Matches the bare domain or any subdomain, such as "play.hypixel.net";
        // "hypixel.net.example" does not end with ".HYPIXEL.NET" and fails.
        boolean hypixelHost = host.equals("HYPIXEL.NET") || host.endsWith(".HYPIXEL.NET");
        if (hypixelHost) {
            score += 2;
        }
        if (contains(observation.scoreboardLines(), "SKYBLOCK")) {
            score += 2;
        }
        if (contains(observation.tabLines(), "SKYBLOCK")
                || contains(observation.tabLines(), "PROFILE:")) {
            score += 1;
        }
        if (contains(observation.menuTitles(), "SKYBLOCK MENU")
                || contains(observation.menuTitles(), "YOUR SKYBLOCK PROFILE")) {
            score += 1;
        }
        // Host 2 + scoreboard 2 = 4 is active, and so is host 2 + tab 1 + menu 1. Scoreboard + tab
        // + menu also reaches 4 but stays inactive without the host.
        boolean active = score >= 4 && hypixelHost;
        return new Detection(active, hypixelHost, score,
                active ? "Hypixel and SkyBlock signals agree" : "Insufficient conservative signals");
    }

    private static boolean contains(List<String> values, String needle) {
        // A null list gives false; null entries normalize to "" and cannot contain a non-empty
        // needle.
        return values != null && values.stream().map(SkyBlockDetector::normalize)
                .anyMatch(v -> v.contains(needle));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.replaceAll("§.", "").strip().toUpperCase(Locale.ROOT);
    }

    public record Observation(String serverAddress, List<String> scoreboardLines,
            List<String> tabLines, List<String> menuTitles) {
    }

    public record Detection(boolean active, boolean hypixelHost, int score, String reason) {
    }
}
