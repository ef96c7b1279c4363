// Stand-in for Brigadier's StringArgumentType: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int consumed(String remaining) {
        if (remaining.isEmpty()) return -1;
        if (greedy) return remaining.length();
        // Real word() stops at any character besides letters, digits and _-.+; here only a space
        // ends it.
        int space = remaining.indexOf(' ');
        return space < 0 ? remaining.length() : space;
    }
}
