// Stand-in for Minecraft's CompoundTag: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order, while the game's tag uses a HashMap with no fixed order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Optional<CompoundTag> getCompound(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asCompound();
    }

    public Optional<String> getString(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asString();
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }
}
