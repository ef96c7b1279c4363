// Stand-in for Minecraft's ResourceKey: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final Identifier identifier;

    public ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    public Identifier identifier() {
        return identifier;
    }
}
