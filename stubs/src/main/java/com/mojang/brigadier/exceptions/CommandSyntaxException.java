// Stand-in for Brigadier's syntax error: the message and the input up to the failing position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The input up to the error, as a player sees it under the message. */
    public String getContext() {
        return input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
