// Stand-in for Brigadier's string argument: a single word, or the rest of the line.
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
    public int end(String input, int start) {
        if (greedy) return input.length();
        // Only spaces end words; Brigadier's word() stops at any character but letters, digits,
        // _-.+
        int space = input.indexOf(' ', start);
        return space < 0 ? input.length() : space;
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
