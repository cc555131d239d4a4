// Stand-in for Cloth Config's enum selector builder: a value is picked by its constant name or its label.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class EnumSelectorBuilder<E extends Enum<?>> extends FieldBuilder<E, EnumSelectorBuilder<E>> {
    private final Class<E> type;
    @SuppressWarnings("rawtypes")
    private Function<Enum, Component> nameProvider = value -> Component.literal(value.name());

    public EnumSelectorBuilder(Component fieldName, Class<E> type, E value) {
        super(fieldName, value);
        this.type = type;
    }

    @SuppressWarnings("rawtypes")
    public EnumSelectorBuilder<E> setEnumNameProvider(Function<Enum, Component> nameProvider) {
        this.nameProvider = nameProvider;
        return this;
    }

    @Override
    protected E parse(String input) {
        // Cloth Config cycles the selector by clicking; here typed text matches a constant's name
        // or label, ignoring case.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(input) || display(constant).getString().equalsIgnoreCase(input)) return constant;
        }
        return null;
    }

    @Override
    protected Component display(E value) {
        return nameProvider.apply(value);
    }
}
