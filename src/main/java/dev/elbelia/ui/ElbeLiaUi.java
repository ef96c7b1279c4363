/*
 * Static drawing helpers that the screens in this package share. Apart from pulse, each helper
 * only issues fill and text calls on the given graphics at fixed offsets from its arguments. The
 * screens call background first and header next, then their own content, and super's rendering
 * last, so widgets are drawn on top. The screens' content starts at y 56 so it sits below the
 * header band.
 */
package dev.elbelia.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The drawing helpers the ElbeLia screens share: a dark background, a header band (top 50 px), stat
 * tiles (30 px), cards with an accent bar, section titles (28 px) and dividers.
 */
public final class ElbeLiaUi {
    /**
     * Package-private colours that the screens also use directly for their own text.
     */
    static final int TEXT = -722950;
    static final int LABEL = -9338220;
    static final int MUTED = -5917501;

    private ElbeLiaUi() {}

    public static void background(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.fill(0, 0, width, height, 0xF00B1118);
    }

    /** The badge may be null, as a missing transport state is; it is then shown as "-". */
    public static void header(GuiGraphicsExtractor graphics, Font font, int width, String title, String subtitle,
                              String badge, int badgeColor) {
        // The band covers rows 0 to 43, and a one-pixel accent line at row 44 closes it.
        graphics.fill(0, 0, width, 44, 0xFF121C26);
        graphics.fill(0, 44, width, 45, -11082047);
        graphics.text(font, "ELBELIA  " + title, 18, 10, TEXT, true);
        graphics.text(font, subtitle, 18, 26, MUTED, false);
        // A null or blank badge shows as "-", so the box below is never zero-width.
        String shown = badge == null || badge.isBlank() ? "-" : badge;
        // The box is the text width plus 16 px and ends 18 px from the right edge, with the text 8
        // px in. A 40 px badge on a 400 px screen gives a box from x 326 to 382 and text at 334.
        int badgeWidth = font.width(shown) + 16;
        graphics.fill(width - badgeWidth - 18, 12, width - 18, 30, 0xFF0B1118);
        graphics.text(font, shown, width - badgeWidth - 10, 17, badgeColor, false);
    }

    /** The colour brightened and dimmed over a two-second cycle, for live badges. */
    public static int pulse(int color) {
        // The millisecond clock modulo 2000 is mapped to one sine period, so the factor swings
        // between 0.6 and 1.0: 1.0 at 500 ms into the cycle and 0.6 at 1500 ms.
        double factor = 0.8D + 0.2D * Math.sin(System.currentTimeMillis() % 2_000L / 2_000.0D * 2.0D * Math.PI);
        // The factor never exceeds 1, so no scaled channel can pass 255 and spill into its
        // neighbour.
        int red = (int) (((color >> 16) & 0xFF) * factor);
        int green = (int) (((color >> 8) & 0xFF) * factor);
        int blue = (int) ((color & 0xFF) * factor);
        // Alpha is taken unchanged from the input, and only the colour channels dim.
        return (color & 0xFF000000) | red << 16 | green << 8 | blue;
    }

    public static void stat(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, String label, String value,
                            int valueColor) {
        // The tile is 28 px high, with the label 4 px and the value 16 px from its top.
        graphics.fill(x, y, x + width, y + 28, 0xFF121C26);
        graphics.text(font, label, x + 8, y + 4, LABEL, false);
        // A null value shows as "-" rather than the text "null".
        graphics.text(font, value == null ? "-" : value, x + 8, y + 16, valueColor, false);
    }

    public static void card(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accentColor) {
        graphics.fill(x, y, x + width, y + height, 0xFF121C26);
        // The accent bar is drawn over the card's first 3 columns.
        graphics.fill(x, y, x + 3, y + height, accentColor);
    }

    public static void section(GuiGraphicsExtractor graphics, Font font, int x, int y, String title, String subtitle) {
        graphics.text(font, title, x, y, TEXT, true);
        graphics.text(font, subtitle, x, y + 13, MUTED, false);
    }

    public static void divider(GuiGraphicsExtractor graphics, int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 1, 0xFF26323E);
    }

    public static void inset(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean highlighted) {
        // The screens pass true only for the top row, to mark the best flip.
        graphics.fill(x, y, x + width, y + height, highlighted ? 0xFF1D5C5A : 0xFF0F171F);
    }
}
