// Stand-in for Minecraft's Tag: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<CompoundTag> asCompound() {
        return Optional.empty();
    }

    default Optional<ListTag> asList() {
        return Optional.empty();
    }
}
