// Stand-in for Minecraft's Component: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();

    Style getStyle();

    List<Component> toFlatList();
}
