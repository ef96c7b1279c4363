// Stand-in for Minecraft's ListTag: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Optional;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }
}
