// Stand-in for Minecraft's Slot: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final ItemStack item;

    public Slot(Container container, ItemStack item) {
        this.container = container;
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
