// Stand-in for Minecraft's DefaultedRegistry: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> {
    Identifier getKey(T value);
}
