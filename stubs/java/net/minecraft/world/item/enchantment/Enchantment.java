// Stand-in for Minecraft's Enchantment: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
