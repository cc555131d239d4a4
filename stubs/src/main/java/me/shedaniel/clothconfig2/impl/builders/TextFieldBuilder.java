// Stand-in for Cloth Config's text field builder.
package me.shedaniel.clothconfig2.impl.builders;

import net.minecraft.network.chat.Component;

public class TextFieldBuilder extends FieldBuilder<String, TextFieldBuilder> {
    public TextFieldBuilder(Component fieldName, String value) {
        super(fieldName, value);
    }

    @Override
    protected String parse(String input) {
        return input;
    }

    @Override
    protected Component display(String value) {
        // Cloth Config shows an edit box; here the text is quoted.
        return Component.literal("\"" + value + "\"");
    }
}
