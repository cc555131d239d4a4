// Stand-in for Cloth Config's entry builder base: collects what the entry keeps. Each setter
// returns the concrete builder, so calls chain.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.Requirement;
import net.minecraft.network.chat.Component;

public abstract class FieldBuilder<T, SELF extends FieldBuilder<T, SELF>> {
    protected final Component fieldName;
    protected final T value;
    protected T defaultValue;
    protected Component[] tooltip;
    protected Requirement requirement;
    protected Function<T, Optional<Component>> errorSupplier;
    /**
     * No setter here assigns this, so it stays null; Cloth Config builders offer
     * setTooltipSupplier.
     */
    protected Function<T, Optional<Component[]>> tooltipSupplier;
    protected Consumer<T> saveConsumer;

    protected FieldBuilder(Component fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private SELF self() {
        return (SELF) this;
    }

    public SELF setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return self();
    }

    public SELF setTooltip(Component... tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public SELF setRequirement(Requirement requirement) {
        this.requirement = requirement;
        return self();
    }

    public SELF setErrorSupplier(Function<T, Optional<Component>> errorSupplier) {
        this.errorSupplier = errorSupplier;
        return self();
    }

    public SELF setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return self();
    }

    /** The value the typed text stands for, or null when it stands for none. */
    protected abstract T parse(String input);

    protected abstract Component display(T value);

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(fieldName, value, this::parse, this::display, defaultValue, tooltip,
                tooltipSupplier, requirement, errorSupplier, saveConsumer);
    }
}
