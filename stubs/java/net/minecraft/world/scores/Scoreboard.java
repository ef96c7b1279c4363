// Stand-in for Minecraft's Scoreboard: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A sidebar of the given lines, the first on top, as a server would send them. */
public class Scoreboard {
    private final Objective sidebar = new Objective();
    private final List<PlayerScoreEntry> entries = new ArrayList<>();

    public Scoreboard(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) entries.add(new PlayerScoreEntry(lines.get(i), lines.size() - i, Component.literal(lines.get(i))));
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return slot == DisplaySlot.SIDEBAR && !entries.isEmpty() ? sidebar : null;
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return objective == sidebar ? entries : List.of();
    }

    /**
     * Always null here: no owner is on a team.
     */
    public PlayerTeam getPlayersTeam(String owner) {
        return null;
    }
}
