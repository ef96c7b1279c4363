// Stand-in for Minecraft's Font: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    /** Six pixels a character, close to the game's default font. */
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
