// Stand-in for Minecraft's Screen: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen {
    protected final Minecraft minecraft;
    protected final Font font;
    private final Component title;
    private final List<Button> buttons = new ArrayList<>();
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: sizes the screen and rebuilds its widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        buttons.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (Button button : buttons) button.extractRenderState(graphics, font);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Button button : List.copyOf(buttons)) {
            // Any mouse button presses here; the game's buttons take only the left one.
            if (button.isMouseOver(event.x(), event.y())) {
                button.onPress();
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen, as the game's screens do; other keys are not taken. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 256) return false;
        onClose();
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Stand-in only: the buttons on this screen, so the host can press one by its label. */
    public List<Button> buttons() {
        return List.copyOf(buttons);
    }
}
