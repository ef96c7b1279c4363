// Stand-in for Minecraft's ClickType: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP }
