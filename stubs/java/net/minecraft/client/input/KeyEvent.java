// Stand-in for Minecraft's KeyEvent: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.input;

/** key is GLFW's key code. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
