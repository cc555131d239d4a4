// Stand-in for Cloth Config's yes/no toggle builder.
package me.shedaniel.clothconfig2.impl.builders;

import net.minecraft.network.chat.Component;

public class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
    public BooleanToggleBuilder(Component fieldName, boolean value) {
        super(fieldName, value);
    }

    @Override
    protected Boolean parse(String input) {
        // Cloth Config's toggle is clicked; here typed words are parsed, others give null.
        return switch (input.toLowerCase()) {
            case "yes", "true", "on" -> true;
            case "no", "false", "off" -> false;
            default -> null;
        };
    }

    @Override
    protected Component display(Boolean value) {
        return Component.literal(value ? "Yes" : "No");
    }
}
