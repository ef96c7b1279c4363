// Stand-in for Minecraft's ClickEvent: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
