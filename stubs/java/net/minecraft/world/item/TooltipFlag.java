// Stand-in for Minecraft's TooltipFlag: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
