// Stand-in for Brigadier's ArgumentType: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Reads this argument from the start of the remaining input; returns the characters used, or -1. */
    int consumed(String remaining);
}
