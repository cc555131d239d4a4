// Stand-in for Minecraft's mutable chat component: contents, appended siblings and a kept (never
// drawn) colour or formatting.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Integer color;
    private ChatFormatting formatting;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.color = rgb;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // This replaces any earlier formatting, where Minecraft adds it to the style, so BOLD then
        // RED keeps both there.
        this.formatting = formatting;
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
