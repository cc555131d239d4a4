// Stand-in for Minecraft's formatting codes (kept on components, never drawn).
package net.minecraft;

public enum ChatFormatting {
    GOLD('6');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
