// Stand-in for Minecraft's Level: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract Scoreboard getScoreboard();
}
