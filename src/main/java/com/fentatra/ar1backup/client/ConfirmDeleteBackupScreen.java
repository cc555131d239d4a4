/*
 * Shows a modal confirmation for deleting a backup over a dimmed background. init lays out a fixed
 * 320 by 170 panel centered in the window, with two buttons. Each frame, the title is typed out
 * over 250 ms, while the warning and the backup name are wrapped and centered below it. The yes
 * button only runs onConfirm; the no button and Escape both return to the parent screen through
 * onClose.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.GuiLocalization;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmDeleteBackupScreen extends Screen {
    private final Screen parent;
    private final String backupDisplayName;
    private final Runnable onConfirm;

    private int panelX, panelY;
    private int panelWidth, panelHeight;

    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 250;

    public ConfirmDeleteBackupScreen(Screen parent, String backupDisplayName, Runnable onConfirm) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_backup_title")));
        this.parent = parent;
        this.backupDisplayName = backupDisplayName;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // Layout is recomputed on each init, including resizes, and the title animation restarts.
        // The two 100-pixel buttons with a 12-pixel gap span 212 pixels, so they start 54 pixels
        // in from the panel's left edge.
        panelWidth = 320;
        panelHeight = 170;
        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;
        titleAnimationStart = System.currentTimeMillis();

        int buttonWidth = 100;
        int gap = 12;
        int totalWidth = buttonWidth * 2 + gap;
        int leftX = panelX + (panelWidth - totalWidth) / 2;
        // Buttons are 20 pixels high, leaving 8 pixels below them inside the panel.
        int buttonY = panelY + panelHeight - 28;

        // This screen does not close itself on yes; a null callback makes the button do nothing.
        this.addRenderableWidget(Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_yes_button")),
                button -> { if (onConfirm != null) onConfirm.run(); }
        ).bounds(leftX, buttonY, buttonWidth, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_no_button")),
                button -> onClose()
        ).bounds(leftX + buttonWidth + gap, buttonY, buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

        int headerHeight = 24;
        int headerColor = ARGB.color(100, 192, 192, 192);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);

        int bgColor = ARGB.color(180, 16, 16, 16);
        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);

        // A one-pixel separator is drawn over the header's last row.
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));

        graphics.outline(panelX, panelY, panelWidth, panelHeight, ARGB.opaque(0x808080));

        Component animatedTitle = getAnimatedTitle();
        // The vertical offset centers one text line in the 24-pixel header, then adds one pixel.
        graphics.centeredText(font, animatedTitle,
                panelX + panelWidth / 2,
                panelY + (headerHeight - this.font.lineHeight) / 2 + 1,
                ARGB.opaque(0xFFFFFF));

        int centerX = panelX + panelWidth / 2;
        int maxWidth = panelWidth - 24;
        int lineHeight = this.font.lineHeight + 2;
        int currentY = panelY + headerHeight + 12;

        Component warning = Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_delete_backup_warning"));
        currentY = drawMultilineCentered(graphics, warning, centerX, currentY, maxWidth, lineHeight);

        // One blank line separates the warning from the backup name.
        currentY += lineHeight;

        Component backupLabel = Component.literal(GuiLocalization.format("text.ar1backup.gui.confirm_delete_backup_item", backupDisplayName));
        drawMultilineCentered(graphics, backupLabel, centerX, currentY + 1, maxWidth, lineHeight);

        // Called last so the buttons draw on top of the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Splits on newlines with limit -1 so trailing empty paragraphs are kept. Each empty paragraph
     * adds one blank line, and the others wrap to maxWidth: "A\n\nB" gives A, a blank line, then
     * B. Returns the y just below the last line so callers can stack text.
     */
    private int drawMultilineCentered(GuiGraphicsExtractor graphics, Component text, int centerX, int startY, int maxWidth, int lineHeight) {
        String raw = text.getString();
        String[] paragraphs = raw.split("\n", -1);
        int y = startY;
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                y += lineHeight;
                continue;
            }
            List<FormattedCharSequence> lines = font.split(Component.literal(paragraph), maxWidth);
            for (FormattedCharSequence line : lines) {
                graphics.centeredText(font, line, centerX, y, ARGB.opaque(0xFFFFFF));
                y += lineHeight;
            }
        }
        return y;
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    private Component getAnimatedTitle() {
        String fullText = this.title.getString();
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - titleAnimationStart;
        // Shows characters in proportion to elapsed time: a 20-character title after 100 ms shows
        // 100 * 20 / 250 = 8 characters. The clamp stops it at the full text once 250 ms have
        // passed.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        return Component.literal(getVisibleSubstring(fullText, visibleChars));
    }

    // Counts characters excluding '§' formatting codes
    private int countVisibleChars(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A lone '§' at the very end has no code character after it, so it counts as one
            // visible character.
            if (c == '§' && i + 1 < input.length()) {
                i++;
            } else {
                count++;
            }
        }
        return count;
    }

    // Takes the first visibleCount visible characters, keeping '§' formatting codes intact
    private String getVisibleSubstring(String input, int visibleCount) {
        StringBuilder sb = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Codes are copied before the limit check, so for "§cAB" a count of 1 gives "§cA", and
            // a count of 0 gives "§c".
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
