// Stand-in for Minecraft's Rarity: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item;

import java.util.Locale;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
