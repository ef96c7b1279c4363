// Stand-in for Minecraft's Inventory: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Always 0; nothing here changes the selection.
     */
    public int getSelectedSlot() {
        return selected;
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Stand-in only: the host fills the inventory. */
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
