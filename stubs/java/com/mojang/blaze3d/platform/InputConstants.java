// Stand-in for Minecraft's InputConstants: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
