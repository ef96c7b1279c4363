// Stand-in for Minecraft's ItemLore: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

import java.util.List;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
}
