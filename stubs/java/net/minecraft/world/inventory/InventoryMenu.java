// Stand-in for Minecraft's InventoryMenu: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
