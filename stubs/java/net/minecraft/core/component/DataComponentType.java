// Stand-in for Minecraft's DataComponentType: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
