// Stand-in for Cloth Config's integer slider builder: a value outside the bounds stops at the nearest bound;
// a tooltip supplier replaces the tooltip set before it.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
    private final int min;
    private final int max;

    public IntSliderBuilder(Component fieldName, int value, int min, int max) {
        super(fieldName, value);
        this.min = min;
        this.max = max;
    }

    public IntSliderBuilder setTooltipSupplier(Function<Integer, Optional<Component[]>> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        this.tooltip = null;
        return this;
    }

    @Override
    protected Integer parse(String input) {
        try {
            return Math.clamp(Long.parseLong(input), min, max);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected Component display(Integer value) {
        return Component.literal(value + " (" + min + ".." + max + ")");
    }
}
