// Stand-in for Minecraft's Objective: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.scores;

public class Objective {
}
