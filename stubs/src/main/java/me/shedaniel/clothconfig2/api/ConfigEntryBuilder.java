// Stand-in for Cloth Config's entry builder factory.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextFieldBuilder;
import net.minecraft.network.chat.Component;

/**
 * Cloth Config's ConfigEntryBuilder is an interface obtained through ConfigEntryBuilder.create();
 * this stub is a class made with new.
 */
public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(Component fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public <E extends Enum<?>> EnumSelectorBuilder<E> startEnumSelector(Component fieldName, Class<E> type, E value) {
        return new EnumSelectorBuilder<>(fieldName, type, value);
    }

    public IntSliderBuilder startIntSlider(Component fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    public TextFieldBuilder startTextField(Component fieldName, String value) {
        return new TextFieldBuilder(fieldName, value);
    }

    public TextDescriptionBuilder startTextDescription(Component text) {
        return new TextDescriptionBuilder(text);
    }
}
