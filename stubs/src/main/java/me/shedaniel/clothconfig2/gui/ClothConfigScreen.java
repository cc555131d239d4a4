// Stand-in for Cloth Config's settings screen: one tab per category listing its shown entries
// with their values, tooltips and errors. The player changes an entry's value by its number;
// saving is refused while a shown entry reports an error, else every entry's save consumer runs,
// then the saving runnable, and the parent screen returns. Cancel returns without saving.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private ConfigCategory selected;
    private Button saveButton;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
        this.selected = categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    protected void init() {
        int x = 5;
        for (ConfigCategory category : categories) {
            int tabWidth = font.width(category.getName().getString()) + 10;
            addRenderableWidget(Button.builder(category.getName(), b -> {
                selected = category;
                init(minecraft, width, height);
            }).bounds(x, 24, tabWidth, 20).build());
            x += tabWidth + 2;
        }
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 - 154, height - 26, 150, 20).build());
        saveButton = addRenderableWidget(Button.builder(Component.literal("Save & Quit"), b -> saveAndQuit())
                .bounds(width / 2 + 4, height - 26, 150, 20).build());
        tick();
    }

    private List<AbstractConfigListEntry<?>> shownEntries() {
        return selected == null ? List.of() : selected.getEntries().stream().filter(AbstractConfigListEntry::isShown).toList();
    }

    private boolean hasErrors() {
        return categories.stream().flatMap(c -> c.getEntries().stream())
                .anyMatch(e -> e.isShown() && e.getError().isPresent());
    }

    /** Sets the shown entry with that number (from 1) in the open category; false when it takes no such value. */
    public boolean setValue(int number, String input) {
        List<AbstractConfigListEntry<?>> entries = shownEntries();
        if (number < 1 || number > entries.size()) return false;
        boolean changed = entries.get(number - 1).setValue(input);
        tick();
        return changed;
    }

    @Override
    public void tick() {
        saveButton.active = !hasErrors();
    }

    private void saveAndQuit() {
        if (hasErrors()) return;
        for (ConfigCategory category : categories) category.getEntries().forEach(AbstractConfigListEntry::save);
        savingRunnable.run();
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (selected == null) return;
        graphics.text(font, "[" + selected.getName().getString() + "]", 5, 48, 0xFFFFFFFF);
        int number = 0;
        for (AbstractConfigListEntry<?> entry : shownEntries()) {
            number++;
            String value = entry.hasValue() ? ": " + entry.getDisplayedValue().getString() : "";
            graphics.text(font, number + ". " + entry.getFieldName().getString() + value, 5, 60, 0xFFFFFFFF);
            for (Component line : entry.getTooltip()) graphics.text(font, "     " + line.getString(), 5, 60, 0xFFAAAAAA);
            entry.getError().ifPresent(error -> graphics.text(font, "     ! " + error.getString(), 5, 60, 0xFFFF5555));
        }
    }
}
