// Stand-in for Brigadier's CommandNode: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;

/** A literal node when type is null, else an argument node. */
public class CommandNode<S> {
    final String name;
    final ArgumentType<?> type;
    Command<S> command;
    final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    /** As in Brigadier, a child with a name already present is merged into it: its command replaces the old one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.name);
        if (child == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) child.command = node.command;
        for (CommandNode<S> grandchild : node.children.values()) child.addChild(grandchild);
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public java.util.Collection<CommandNode<S>> getChildren() {
        return children.values();
    }
}
