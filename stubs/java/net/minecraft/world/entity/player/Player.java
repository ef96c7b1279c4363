// Stand-in for Minecraft's Player: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

import java.util.UUID;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new InventoryMenu();

    protected Player(UUID id) {
        super(id);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
