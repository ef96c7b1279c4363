// Stand-in for Minecraft's ClientLevel: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Scoreboard scoreboard;

    public ClientLevel(Identifier dimension, Scoreboard scoreboard) {
        super(new ResourceKey<>(dimension));
        this.scoreboard = scoreboard;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
