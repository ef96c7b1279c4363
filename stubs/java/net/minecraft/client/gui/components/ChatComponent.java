// Stand-in for Minecraft's ChatComponent: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Prints each message to standard output and keeps it, as the chat window would show it. */
public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        // Unbounded; the game's chat drops lines past 100.
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    /** Stand-in only: what chat has shown so far. */
    public List<Component> messages() {
        return messages;
    }
}
