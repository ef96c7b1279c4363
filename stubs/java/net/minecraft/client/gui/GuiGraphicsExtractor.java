// Stand-in for Minecraft's GuiGraphicsExtractor: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Records what a screen draws (text and rectangles with their positions) instead of drawing it. */
public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    /**
     * Records no color or shadow, unlike fill.
     */
    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawn.add("text " + x + "," + y + " " + text);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("rect %d,%d %dx%d #%08X", x1, y1, x2 - x1, y2 - y1, color));
    }

    /** Stand-in only: what was drawn, in order. */
    public List<String> drawn() {
        return drawn;
    }
}
