// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier), written for this project's stand-in host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a root literal; one whose name is already there is merged into the existing node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Host side: runs a typed line of space-separated literals (one leading '/' is tolerated, as at
     * the game's console) and returns the command's result. A word that matches no child, or a child
     * whose requirement the source fails, and a line ending on a node without a command, all throw.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        String trimmed = line.trim();
        CommandNode<S> node = root;
        StringBuilder read = new StringBuilder();
        for (String word : trimmed.isEmpty() ? new String[0] : trimmed.split(" +")) {
            read.append(read.length() == 0 ? "" : " ").append(word);
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                throw unknown(read);
            }
            node = child;
        }
        if (node.getCommand() == null) {
            throw unknown(read);
        }
        return node.getCommand().run(new CommandContext<>(source, line));
    }

    private static CommandSyntaxException unknown(CharSequence readSoFar) {
        return new CommandSyntaxException("Unknown or incomplete command: " + readSoFar + "<--[HERE]");
    }
}
