// Stand-in for Minecraft's ChestMenu: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/** The chest's slots, then the player's 36 inventory slots, as in the game. */
public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, List<ItemStack> chest, Inventory playerInventory) {
        super(containerId);
        Container container = new Container() {};
        int rows = Math.max(1, (chest.size() + 8) / 9);
        for (int i = 0; i < rows * 9; i++) slots.add(new Slot(container, i < chest.size() ? chest.get(i) : ItemStack.EMPTY));
        // Hotbar first here; the game puts slots 9-35 before 0-8.
        for (int i = 0; i < 36; i++) slots.add(new Slot(playerInventory, playerInventory.getItem(i)));
    }
}
