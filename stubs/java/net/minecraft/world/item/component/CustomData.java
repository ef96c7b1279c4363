// Stand-in for Minecraft's CustomData: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    private final CompoundTag tag;

    public CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public boolean isEmpty() {
        return tag.keySet().isEmpty();
    }

    /** The stand-in hands out its tag; the mod only reads it. */
    public CompoundTag copyTag() {
        return tag;
    }
}
