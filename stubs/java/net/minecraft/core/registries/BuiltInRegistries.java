// Stand-in for Minecraft's BuiltInRegistries: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = Item::id;

    private BuiltInRegistries() {}
}
