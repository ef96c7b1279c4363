// Stand-in for Minecraft's KeyMapping: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        // Drops type and category, which the game's mapping keeps.
        this.name = name;
        this.keyCode = keyCode;
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    /** Stand-in only: a key press, as the game records one. */
    public synchronized void press() {
        clickCount++;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
