// Stand-in for Minecraft's ItemEnchantments: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

import java.util.Set;

/** The stand-in's items carry no enchantments. */
public class ItemEnchantments {
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Set.of();
    }
}
