// Stand-in for Minecraft's PlayerTeam: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    public Component getPlayerPrefix() {
        return Component.literal("");
    }

    public Component getPlayerSuffix() {
        return Component.literal("");
    }
}
