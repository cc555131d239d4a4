// Stand-in for Cloth Config's settings entry: its label, edited value, default, tooltip,
// requirement, error and save consumer. A text description entry has no value.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private final Function<String, T> parser;
    private final Function<T, Component> display;
    private final T defaultValue;
    private final Component[] tooltip;
    private final Function<T, Optional<Component[]>> tooltipSupplier;
    private final Requirement requirement;
    private final Function<T, Optional<Component>> errorSupplier;
    private final Consumer<T> saveConsumer;
    private T value;

    public AbstractConfigListEntry(Component fieldName, T value, Function<String, T> parser, Function<T, Component> display,
                                   T defaultValue, Component[] tooltip, Function<T, Optional<Component[]>> tooltipSupplier,
                                   Requirement requirement, Function<T, Optional<Component>> errorSupplier, Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.parser = parser;
        this.display = display;
        this.defaultValue = defaultValue;
        this.tooltip = tooltip;
        this.tooltipSupplier = tooltipSupplier;
        this.requirement = requirement;
        this.errorSupplier = errorSupplier;
        this.saveConsumer = saveConsumer;
    }

    public Component getFieldName() {
        return fieldName;
    }

    public boolean hasValue() {
        return parser != null;
    }

    public T getValue() {
        return value;
    }

    /** Takes what the player typed; input the entry cannot hold leaves the value as it was. */
    public boolean setValue(String input) {
        T parsed = parser == null ? null : parser.apply(input.trim());
        if (parsed == null) return false;
        value = parsed;
        return true;
    }

    /** The value as the screen shows it, with the default beside it when they differ. */
    public Component getDisplayedValue() {
        Component shown = display.apply(value);
        if (defaultValue == null || defaultValue.equals(value)) return shown;
        // Cloth Config shows no default text beside the value; its entries have a reset button
        // instead.
        return Component.literal(shown.getString() + " [default: " + display.apply(defaultValue).getString() + "]");
    }

    public List<Component> getTooltip() {
        List<Component> lines = new ArrayList<>(tooltip == null ? List.of() : List.of(tooltip));
        if (tooltipSupplier != null) tooltipSupplier.apply(value).ifPresent(extra -> lines.addAll(List.of(extra)));
        return lines;
    }

    public boolean isShown() {
        return requirement == null || requirement.check();
    }

    public Optional<Component> getError() {
        return errorSupplier == null || value == null ? Optional.empty() : errorSupplier.apply(value);
    }

    public void save() {
        if (saveConsumer != null && value != null) saveConsumer.accept(value);
    }
}
