// Stand-in for Minecraft's NonNullList: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.core;

import java.util.ArrayList;

/**
 * Accepts null here; the game's NonNullList rejects it.
 */
public class NonNullList<E> extends ArrayList<E> {
}
