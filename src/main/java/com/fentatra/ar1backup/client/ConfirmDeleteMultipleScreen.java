/*
 * Shows a modal dialog that lists several backups and asks the user to confirm deleting them. init
 * centres a fixed 360x240 panel, works out the list area and how many rows fit in it, and adds a
 * confirm button that runs the callback and a cancel button that returns to the parent screen.
 * Each frame, extractRenderState rebuilds the wrapped list lines from the names, clamps
 * scrollOffset, draws the visible slice and stores the scrollbar geometry in the cached fields.
 * The mouse handlers read that geometry from the last frame, so scrollbar clicks and drags only
 * work after a frame has drawn a scrollbar. The title types itself in over 250 ms, skipping §
 * formatting codes.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.GuiLocalization;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.NonNull;

public class ConfirmDeleteMultipleScreen extends Screen {
    private final Screen parent;
    private final List<String> backupNames;
    private final Runnable onConfirm;
    private int panelX, panelY, panelWidth, panelHeight;
    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 250;
    private int listAreaTop;
    private int listAreaBottom;
    /**
     * Index of the first visible wrapped line, not of a backup name. Wheel input only clamps it at
     * zero; the upper clamp happens during rendering.
     */
    private int scrollOffset = 0;
    private int maxVisibleRows = 0;
    
    /**
     * Written by extractRenderState and read by the mouse handlers; -1 means no scrollbar was
     * drawn, which turns off scrollbar hit-testing.
     */
    private int cachedThumbY = -1;
    private int cachedThumbHeight = 0;
    private int cachedMaxScroll = 0;
    private int cachedTrackTop = 0;
    private int cachedTrackBottom = 0;
    
    /**
     * Set by a left press on the thumb or track and cleared by a left release; while it is set,
     * mouseDragged moves the thumb.
     */
    private boolean draggingScrollbar = false;
    private int dragOffsetY = 0;
    
    public ConfirmDeleteMultipleScreen(Screen parent, List<String> backupNames, Runnable onConfirm) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_multiple_title")));
        this.parent = parent;
        // Only the reference is kept, and the list is re-read every frame, so changes to it show
        // on the next frame.
        this.backupNames = backupNames;
        this.onConfirm = onConfirm;
    }
    
    @Override
    protected void init() {
        panelWidth = 360;
        panelHeight = 240;
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        titleAnimationStart = System.currentTimeMillis();
        
        int headerHeight = 24;
        int buttonArea = 36;
        
        // Reserves, below the panel top, the 24 px header, a 12 px gap, three text rows for the
        // warning, and 4+14 px for the gap and label. With a 9 px font this is 24+12+33+18 = 87,
        // so the list starts at panelY+87.
        listAreaTop = panelY + headerHeight + 12 + 3 * (this.font.lineHeight + 2) + 4+14;
        // With the 36 px button area and a 6 px margin this is panelY+198; with a 9 px font that
        // gives 111 px, or 10 rows of 11 px.
        listAreaBottom = panelY + panelHeight - buttonArea - 6;
        int listAreaHeight = listAreaBottom - listAreaTop;
        // Keeps at least one row even if the area is smaller than one line or negative, so the
        // slicing and thumb maths in rendering never divide by a zero row count.
        maxVisibleRows = Math.max(1, listAreaHeight / (this.font.lineHeight + 2));
        // Each time init runs, the list goes back to the top.
        scrollOffset = 0;
        
        int buttonWidth = 100;
        int gap = 12;
        int totalWidth = buttonWidth * 2 + gap;
        // Centres the two buttons as a pair: 2*100+12 = 212 wide, so leftX = panelX+(360-212)/2 =
        // panelX+74.
        int leftX = panelX + (panelWidth - totalWidth) / 2;
        int buttonY = panelY + panelHeight - 28;
        
        this.addRenderableWidget(Button.builder(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_yes_button")), button -> {
            // With a null callback the button does nothing, and the screen stays open either way.
            if (onConfirm != null) onConfirm.run();
        }).bounds(leftX, buttonY, buttonWidth, 20).build());
        
        this.addRenderableWidget(Button.builder(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_no_button")), button -> {
            this.onClose();
        }).bounds(leftX + buttonWidth + gap, buttonY, buttonWidth, 20).build());
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= panelX && mouseX <= panelX + panelWidth &&
            mouseY >= listAreaTop && mouseY <= listAreaBottom) {
            // Wheel up gives a positive amount and moves toward the top. The cast truncates, so a
            // fractional amount under 1 scrolls nothing.
            scrollOffset -= (int) verticalAmount;
            if (scrollOffset < 0) scrollOffset = 0;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public boolean mouseClicked(@NonNull MouseButtonEvent event, boolean consumed) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Only the left button is handled, and only when the last frame drew a scrollbar
        // (cachedMaxScroll > 0 and cachedThumbY set).
        if (event.button() == 0 && cachedMaxScroll > 0 && cachedThumbY >= 0) {
            // Must match the 4 px wide track that rendering draws 10 px in from the panel's right
            // edge.
            int trackX = panelX + panelWidth - 10;
            int trackRight = trackX + 4;
            // Клик по самому ползунку
            if (mouseX >= trackX && mouseX <= trackRight &&
                mouseY >= cachedThumbY && mouseY <= cachedThumbY + cachedThumbHeight) {
                draggingScrollbar = true;
                // Remembers where on the thumb it was grabbed, so dragging does not snap the
                // thumb's top to the cursor.
                dragOffsetY = (int) mouseY - cachedThumbY;
                return true;
            }
            // Клик по треку — сразу перескакиваем
            if (mouseX >= trackX && mouseX <= trackRight &&
                mouseY >= cachedTrackTop && mouseY <= cachedTrackBottom) {
                int trackHeight = cachedTrackBottom - cachedTrackTop;
                // Centres the thumb on the click point before clamping.
                int targetThumbY = (int) mouseY - cachedThumbHeight / 2;
                // Ограничиваем позицию ползунка в пределах трека
                targetThumbY = Math.clamp(targetThumbY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
                int range = trackHeight - cachedThumbHeight;
                if (range > 0) {
                    // Maps the thumb position linearly onto 0..maxScroll. For example, with a
                    // track of 111, a thumb of 20 (range 91) and maxScroll 10, a thumb at 45 px
                    // gives 45/91*10 = 4.94, which truncates to 4.
                    scrollOffset = (int) ((float) (targetThumbY - cachedTrackTop) / range * cachedMaxScroll);
                    scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
                }
                // Сразу переходим в режим перетаскивания
                draggingScrollbar = true;
                // Measured from the clamped thumb position, so a drag that follows continues
                // smoothly from where the thumb jumped to.
                dragOffsetY = (int) mouseY - targetThumbY;
                return true;
            }
        }
        return super.mouseClicked(event, consumed);
    }

    @Override
    public boolean mouseDragged(@NonNull MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        if (event.button() == 0 && draggingScrollbar && cachedMaxScroll > 0) {
            int trackHeight = cachedTrackBottom - cachedTrackTop;
            int range = trackHeight - cachedThumbHeight;
            // If the thumb fills the track, there is nothing to move, but the event is still
            // consumed.
            if (range <= 0) return true;
            int newThumbY = (int) mouseY - dragOffsetY;
            newThumbY = Math.clamp(newThumbY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
            // Uses the same linear mapping as a track click, so drag and click agree on the offset
            // for a given thumb position.
            scrollOffset = (int) ((float) (newThumbY - cachedTrackTop) / range * cachedMaxScroll);
            scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(@NonNull MouseButtonEvent event) {
        // A left release ends a drag and is consumed wherever the cursor is.
        if (event.button() == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }
    
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent dark fill over the whole window dims the parent screen behind the panel.
        graphics.fillGradient(0, 0, width, height, 0x80101010, 0x80101010);
        
        int headerHeight = 24;
        int headerColor = ARGB.color(100, 192, 192, 192);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);
        
        int bgColor = ARGB.color(180, 16, 16, 16);
        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);
        // A 1 px separator along the bottom row of the header.
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));
        graphics.outline(panelX, panelY, panelWidth, panelHeight, ARGB.opaque(0x808080));
        
        Component animatedTitle = getAnimatedTitle();
        graphics.centeredText(this.font, animatedTitle, panelX + panelWidth / 2, panelY + (headerHeight - this.font.lineHeight) / 2 + 1, ARGB.opaque(0xFFFFFF));
        
        int centerX = panelX + panelWidth / 2;
        int maxWidth = panelWidth - 24;
        int lineHeight = this.font.lineHeight + 2;
        int currentY = panelY + headerHeight + 12;
        
        Component warning = Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_multiple_warning"));
        currentY = drawMultilineCentered(graphics, warning, centerX, currentY, maxWidth, lineHeight);
        // The label must fit within the space init reserved above listAreaTop; a warning longer
        // than three lines pushes it down into the list.
        currentY += 4;
        Component label = Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_multiple_label"));
        graphics.centeredText(this.font, label, centerX, currentY, ARGB.opaque(0xFFFFFF));
        
        int listX = panelX + 12;
        int listMaxWidth = panelWidth - 24;

        // Собираем все строки списка, каждое название переносится по ширине
        List<FormattedCharSequence> allLines = new ArrayList<>();
        // Each name is cleaned, formatted through the item key and wrapped to the list width, so
        // one long name can take several rows, and scrolling counts rows.
        for (String rawName : backupNames) {
            String cleanName = cleanBackupName(rawName);
            Component line = Component.literal(GuiLocalization.format("text.ar1backup.gui.confirm_delete_multiple_item", cleanName));
            allLines.addAll(this.font.split(line, listMaxWidth));
        }
        
        int totalLines = allLines.size();
        // For example, 25 rows with 10 visible gives maxScroll 15; 10 or fewer rows give 0 and no
        // scrollbar.
        int maxScroll = Math.max(0, totalLines - maxVisibleRows);
        // Catches a wheel overshoot and a list that has shrunk since the last frame.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        
        int y = listAreaTop;
        int endIndex = Math.min(scrollOffset + maxVisibleRows, totalLines);
        for (int i = scrollOffset; i < endIndex; i++) {
            graphics.text(this.font, allLines.get(i), listX, y, ARGB.opaque(0xFFFFFF));
            y += lineHeight;
        }
        
        // Вертикальный скроллбар
        if (maxScroll > 0) {
            int trackX = panelX + panelWidth - 10;
            int trackTop = listAreaTop;
            int trackBottom = listAreaBottom;
            int trackHeight = trackBottom - trackTop;
            // The thumb is sized in proportion to the visible share of rows, with a 20 px floor:
            // 111*10/25 = 44.
            int thumbHeight = Math.max(20, trackHeight * maxVisibleRows / totalLines);
            // At the maximum offset the thumb sits at the track bottom: trackTop+(111-44)*15/15 =
            // trackTop+67.
            int thumbY = trackTop + (trackHeight - thumbHeight) * scrollOffset / maxScroll;
            cachedThumbY = thumbY;
            cachedThumbHeight = thumbHeight;
            cachedMaxScroll = maxScroll;
            cachedTrackTop = trackTop;
            cachedTrackBottom = trackBottom;
            graphics.fill(trackX, trackTop, trackX + 4, trackBottom, ARGB.opaque(0x404040));
            graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbHeight, ARGB.opaque(0xA0A0A0));
        } else {
            // Clears the cache so clicks cannot hit a thumb from an earlier frame when the list no
            // longer scrolls.
            cachedMaxScroll = 0;
            cachedThumbY = -1;
        }
        
        // Called after the panel is drawn, so whatever the base screen draws appears over it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * For example, "[Fav]My_World_Manual_01-02-2024_10-20-30.zip" loses ".zip", then "[Fav]", then
     * the trailing timestamp, then "_Manual", and becomes "My World". Each regex only matches at
     * the end of the name.
     */
    private String cleanBackupName(String rawName) {
        String name = rawName;
        if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
        if (name.startsWith("[Fav]")) name = name.substring(5);
        name = name.replaceAll("_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}$", "")
                   .replaceAll("_(Manual|Auto|Exit|Restored)$", "")
                   .replace('_', ' ')
                   .trim();
        return name;
    }
    
    private int drawMultilineCentered(GuiGraphicsExtractor graphics, Component text, int centerX, int startY, int maxWidth, int lineHeight) {
        String raw = text.getString();
        // The -1 limit keeps trailing empty pieces, so a trailing newline still adds a blank line.
        String[] paragraphs = raw.split("\n", -1);
        int y = startY;
        for (String paragraph : paragraphs) {
            // An empty paragraph advances one line height without drawing, which gives blank lines
            // between paragraphs.
            if (paragraph.isEmpty()) {
                y += lineHeight;
                continue;
            }
            List<FormattedCharSequence> lines = this.font.split(Component.literal(paragraph), maxWidth);
            for (FormattedCharSequence line : lines) {
                graphics.centeredText(this.font, line, centerX, y, ARGB.opaque(0xFFFFFF));
                y += lineHeight;
            }
        }
        // Returns the y just below the last line, so the caller can place the next element under
        // the text.
        return y;
    }
    
    @Override
    public void onClose() {
        // Both the cancel button and Esc (allowed by shouldCloseOnEsc) end up here and return to
        // the parent screen.
        this.minecraft.setScreenAndShow(parent);
    }
    
    @Override
    public boolean shouldCloseOnEsc() { return true; }
    
    private Component getAnimatedTitle() {
        String fullText = this.title.getString();
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - titleAnimationStart;
        // Reveals characters in proportion to elapsed time. The product is computed as a long, so
        // for a 20-character title at 100 ms this is 100*20/250 = 8 characters.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        return Component.literal(getVisibleSubstring(fullText, visibleChars));
    }
    
    private int countVisibleChars(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A § and the character after it are a formatting code and count as zero visible
            // characters; a lone trailing § counts as one.
            if (c == '§' && i + 1 < input.length()) i++;
            else count++;
        }
        return count;
    }
    
    private String getVisibleSubstring(String input, int visibleCount) {
        StringBuilder sb = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Formatting codes are copied without using up the visible budget, so "§aAB" with a
            // count of 1 gives "§aA", and the colour still applies.
            if (c == '§' && i + 1 < input.length()) {
                sb.append(c).append(input.charAt(i + 1));
                i++;
            } else {
                if (visible >= visibleCount) break;
                sb.append(c);
                visible++;
            }
        }
        return sb.toString();
    }
}
