// Stand-in for Brigadier's dispatcher: runs a typed command line through the registered tree, and
// collects completion suggestions for a partly typed one. Nodes whose requirement the source fails
// are invisible, as they are to a player.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    /**
     * Returns nothing here; Brigadier's register returns the built LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /**
     * Takes the first visible child that matches and never backtracks; Brigadier parses every
     * candidate, keeps the best parse and follows redirects.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != root) {
                if (input.charAt(cursor) != ' ') throw unknown(input, cursor);
                cursor++;
            }
            CommandNode<S> next = null;
            int end = -1;
            for (CommandNode<S> child : visibleChildren(node, source)) {
                end = match(child, input, cursor);
                if (end > cursor) {
                    next = child;
                    break;
                }
            }
            if (next == null) throw unknown(input, cursor);
            if (!next.isLiteral()) arguments.put(next.name, next.type.parse(input.substring(cursor, end)));
            node = next;
            cursor = end;
        }
        if (node.command == null) throw unknown(input, cursor);
        return node.command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Takes raw input and source; Brigadier's version takes the ParseResults from parse().
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        descend:
        while (true) {
            for (CommandNode<S> child : visibleChildren(node, source)) {
                int end = match(child, input, cursor);
                if (end > cursor && end < input.length()) {
                    if (!child.isLiteral()) arguments.put(child.name, child.type.parse(input.substring(cursor, end)));
                    node = child;
                    cursor = end + 1;
                    continue descend;
                }
            }
            break;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(cursor);
        String remaining = input.substring(cursor);
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        for (CommandNode<S> child : visibleChildren(node, source)) {
            if (child.isLiteral()) {
                // Case-sensitive here; Brigadier's literal nodes match the lower-cased remaining
                // text.
                if (child.name.startsWith(remaining)) builder.suggest(child.name);
            } else if (child.suggestions != null) {
                try {
                    child.suggestions.getSuggestions(context, builder);
                } catch (CommandSyntaxException ignored) {
                    // A failing provider adds nothing.
                }
            }
        }
        return builder.buildFuture();
    }

    /** Literals come before arguments, so a word that names a subcommand is read as that subcommand. */
    private List<CommandNode<S>> visibleChildren(CommandNode<S> node, S source) {
        List<CommandNode<S>> visible = new ArrayList<>();
        for (CommandNode<S> child : node.children) {
            if (child.isLiteral() && child.requirement.test(source)) visible.add(child);
        }
        for (CommandNode<S> child : node.children) {
            if (!child.isLiteral() && child.requirement.test(source)) visible.add(child);
        }
        return visible;
    }

    /** The end of the child's text starting at cursor, or -1 when it does not match there. */
    private int match(CommandNode<S> child, String input, int cursor) {
        if (cursor >= input.length()) return -1;
        if (!child.isLiteral()) return child.type.end(input, cursor);
        int end = cursor + child.name.length();
        boolean matches = input.startsWith(child.name, cursor) && (end == input.length() || input.charAt(end) == ' ');
        return matches ? end : -1;
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", input, cursor);
    }
}
