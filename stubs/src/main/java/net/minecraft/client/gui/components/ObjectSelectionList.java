// Stand-in for Minecraft's selectable list widget: holds entries, a selection and a scroll offset,
// lays rows out top to bottom and hands a click to the row under the mouse. Nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> children() {
        return entries;
    }

    public void setScrollAmount(double amount) {
        double max = Math.max(0, entries.size() * itemHeight + 4 - getHeight());
        scrollAmount = Math.clamp(amount, 0, max);
    }

    public int getRowWidth() {
        return 220;
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    /** Scrolls the entry into view and places every row. */
    public void scrollToEntry(E entry) {
        int top = entries.indexOf(entry) * itemHeight + 4;
        if (top < scrollAmount) setScrollAmount(top);
        if (top + itemHeight > scrollAmount + getHeight()) setScrollAmount(top + itemHeight - getHeight());
        layout();
    }

    /** Places every row at the current scroll offset. */
    public void layout() {
        int rowWidth = getRowWidth();
        int left = getX() + getWidth() / 2 - rowWidth / 2;
        for (int i = 0; i < entries.size(); i++) {
            int top = getY() + 4 + i * itemHeight - (int) scrollAmount;
            entries.get(i).setBounds(left, top, rowWidth, itemHeight - 4);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        layout();
        for (E entry : entries) {
            // A handled click does not select the row here; Minecraft's list also makes the
            // clicked row focused and selected.
            if (entry.isMouseOver(event.x(), event.y())) return entry.mouseClicked(event, doubleClick);
        }
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x, y, width, height;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta);

        public abstract Component getNarration();

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentWidth() {
            return width;
        }

        public int getContentHeight() {
            return height;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }
}
