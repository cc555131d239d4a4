// Stand-in for Minecraft's formatted line of text, as Font.split returns it.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
