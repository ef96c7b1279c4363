// Stand-in for Minecraft's LivingEntity: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(UUID id) {
        super(id);
    }

    /**
     * Fixed at 20 here, whatever the entity's state.
     */
    public float getHealth() {
        return 20.0F;
    }

    public final float getMaxHealth() {
        return 20.0F;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }
}
