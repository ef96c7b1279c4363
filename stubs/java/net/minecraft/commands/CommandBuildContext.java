// Stand-in for Minecraft's CommandBuildContext: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.commands;

public interface CommandBuildContext {
}
