// Stand-in for Minecraft's Container: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world;

public interface Container {
}
