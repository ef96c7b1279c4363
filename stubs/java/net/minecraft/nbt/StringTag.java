// Stand-in for Minecraft's StringTag: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }
}
