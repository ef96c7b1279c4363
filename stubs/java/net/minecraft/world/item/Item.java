// Stand-in for Minecraft's Item: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    public interface TooltipContext {
        static TooltipContext of(Level level) {
            return new TooltipContext() {};
        }
    }
}
