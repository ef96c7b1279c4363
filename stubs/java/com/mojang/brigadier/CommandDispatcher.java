// Stand-in for Brigadier's CommandDispatcher: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses a typed line (without the slash) against the tree: literals first, then arguments,
     * and runs the command of the node the line ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = match(root, input.strip(), arguments);
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> match(CommandNode<S> node, String rest, Map<String, Object> arguments) {
        if (rest.isEmpty()) return node;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null) continue;
            if (rest.equals(child.getName()) || rest.startsWith(child.getName() + " ")) {
                CommandNode<S> found = match(child, rest.substring(child.getName().length()).stripLeading(), arguments);
                if (found != null) return found;
            }
        }
        // Unlike Brigadier, which tries argument children only when no literal child matches the
        // next word, this stub also falls back to arguments when a matching literal leads nowhere.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null) continue;
            int used = child.getType().consumed(rest);
            if (used <= 0) continue;
            Map<String, Object> attempt = new HashMap<>(arguments);
            attempt.put(child.getName(), rest.substring(0, used));
            CommandNode<S> found = match(child, rest.substring(used).stripLeading(), attempt);
            if (found != null) {
                arguments.putAll(attempt);
                return found;
            }
        }
        return null;
    }
}
