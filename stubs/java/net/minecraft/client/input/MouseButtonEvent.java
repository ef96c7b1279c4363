// Stand-in for Minecraft's MouseButtonEvent: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
}
