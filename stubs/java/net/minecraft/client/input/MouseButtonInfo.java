// Stand-in for Minecraft's MouseButtonInfo: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
