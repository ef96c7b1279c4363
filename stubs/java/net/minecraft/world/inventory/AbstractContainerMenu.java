// Stand-in for Minecraft's AbstractContainerMenu: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = new NonNullList<>();
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /**
     * Always EMPTY, unlike the game's cursor stack.
     */
    public ItemStack getCarried() {
        return ItemStack.EMPTY;
    }
}
