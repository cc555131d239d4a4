// Stand-in for Cloth Config's text description builder: text shown in a category, with no value.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class TextDescriptionBuilder {
    private final Component text;

    public TextDescriptionBuilder(Component text) {
        this.text = text;
    }

    public AbstractConfigListEntry<Void> build() {
        return new AbstractConfigListEntry<>(text, null, null, value -> text, null, null, null, null, null, null);
    }
}
