// Stand-in for Brigadier's argument type: where an argument starting at a position ends, and its value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    int end(String input, int start);

    T parse(String text);
}
