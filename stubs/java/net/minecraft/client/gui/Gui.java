// Stand-in for Minecraft's Gui: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
