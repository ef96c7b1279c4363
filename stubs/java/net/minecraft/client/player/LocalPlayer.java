// Stand-in for Minecraft's LocalPlayer: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

import java.util.UUID;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID id) {
        super(id);
    }
}
