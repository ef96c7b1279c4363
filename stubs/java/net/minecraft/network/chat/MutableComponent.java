// Stand-in for Minecraft's MutableComponent: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the style; the game merges the new style over the old one.
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** This part and every sibling part, each with its own style, as the game flattens them. */
    @Override
    public List<Component> toFlatList() {
        List<Component> parts = new ArrayList<>();
        parts.add(new MutableComponent(text).withStyle(style));
        for (Component sibling : siblings) parts.addAll(sibling.toFlatList());
        return parts;
    }
}
