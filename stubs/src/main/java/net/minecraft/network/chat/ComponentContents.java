// Stand-in for Minecraft's component contents: the text a single component node stands for.
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
