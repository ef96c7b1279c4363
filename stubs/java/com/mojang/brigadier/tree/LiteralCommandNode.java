// Stand-in for Brigadier's LiteralCommandNode: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, null, command);
    }
}
