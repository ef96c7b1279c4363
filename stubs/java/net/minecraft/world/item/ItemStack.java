// Stand-in for Minecraft's ItemStack: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(new Item(Identifier.fromNamespaceAndPath("minecraft", "air")), Component.literal("Air"), 0);
    private final Item item;
    private final Component hoverName;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, Component hoverName, int count) {
        this.item = item;
        this.hoverName = hoverName;
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public Component getHoverName() {
        return hoverName;
    }

    /**
     * Always COMMON here, whatever the item.
     */
    public Rarity getRarity() {
        return Rarity.COMMON;
    }

    /** The name, then the lore lines, as the game lists them. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Name and lore only; the game adds further lines, such as enchantments.
        List<Component> lines = new ArrayList<>();
        lines.add(hoverName);
        ItemLore lore = get(net.minecraft.core.component.DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        return lines;
    }

    public boolean isEnchanted() {
        return false;
    }

    public boolean hasFoil() {
        return false;
    }

    public int getCount() {
        return count;
    }

    public ItemEnchantments getEnchantments() {
        return new ItemEnchantments();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }
}
