// Stand-in for Minecraft's Holder: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.core;

public interface Holder<T> {
    String name();

    default String getRegisteredName() {
        return name();
    }
}
