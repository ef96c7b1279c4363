// Stand-in for Minecraft's DisplaySlot: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.scores;

public enum DisplaySlot { SIDEBAR }
