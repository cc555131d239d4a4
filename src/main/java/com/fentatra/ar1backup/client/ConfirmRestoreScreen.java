/*
 * Shows a modal dialog asking the user to confirm restoring a world backup. init centres a fixed
 * 320x170 panel and adds a confirm button that runs the supplied callback and a cancel button that
 * returns to the parent screen. Each frame draws a dimmed backdrop, the header with a typed-in
 * title, the wrapped warning text and a line naming the world, then calls the base screen's
 * rendering last. The drawing, title animation and § handling follow the same steps as the
 * multi-delete dialog, without any scrolling state.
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

public class ConfirmRestoreScreen extends Screen {
    private final Screen parent;
    private final String worldDisplayName;
    private final Runnable onConfirm;

    private int panelX, panelY, panelWidth, panelHeight;
    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 250;

    public ConfirmRestoreScreen(Screen parent, String worldDisplayName, Runnable onConfirm) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_restore_title")));
        this.parent = parent;
        this.worldDisplayName = worldDisplayName;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        panelWidth = 320;
        panelHeight = 170;
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // Restarting the clock whenever init runs replays the title typing animation.
        titleAnimationStart = System.currentTimeMillis();

        int buttonWidth = 100;
        int gap = 12;
        int totalWidth = buttonWidth * 2 + gap;
        // Centres the 212 px button pair: panelX+(320-212)/2 = panelX+54.
        int leftX = panelX + (panelWidth - totalWidth) / 2;
        // The 20 px buttons sit 8 px above the panel's bottom edge.
        int buttonY = panelY + panelHeight - 28;

        this.addRenderableWidget(Button.builder(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_yes_button")), button -> {
            // With a null callback the button does nothing; the screen stays open either way.
            if (onConfirm != null) onConfirm.run();
        }).bounds(leftX, buttonY, buttonWidth, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_no_button")), button -> {
            this.onClose();
        }).bounds(leftX + buttonWidth + gap, buttonY, buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0x80101010, 0x80101010);

        int headerHeight = 24;
        int headerColor = ARGB.color(100, 192, 192, 192);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);

        int bgColor = ARGB.color(180, 16, 16, 16);
        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));
        graphics.outline(panelX, panelY, panelWidth, panelHeight, ARGB.opaque(0x808080));

        Component animatedTitle = getAnimatedTitle();
        // Centres the title vertically in the 24 px header; with a 9 px font this is (24-9)/2+1 =
        // 8 px below panelY.
        graphics.centeredText(this.font, animatedTitle, panelX + panelWidth / 2, panelY + (headerHeight - this.font.lineHeight) / 2 + 1, ARGB.opaque(0xFFFFFF));

        int centerX = panelX + panelWidth / 2;
        int maxWidth = panelWidth - 24;
        int lineHeight = this.font.lineHeight + 2;
        int currentY = panelY + headerHeight + 12;

        Component warning = Component.literal(GuiLocalization.get("text.ar1backup.gui.confirm_restore_warning"));
        currentY = drawMultilineCentered(graphics, warning, centerX, currentY, maxWidth, lineHeight);

        // Leaves one blank line between the warning and the world line.
        currentY += lineHeight;
        Component worldLabel = Component.literal(GuiLocalization.format("text.ar1backup.gui.confirm_restore_world", worldDisplayName));
        // The world name goes through the same wrapping, so a long name wraps onto extra centred
        // lines instead of running past the panel. The returned y is not used because nothing is
        // drawn below it.
        drawMultilineCentered(graphics, worldLabel, centerX, currentY + 1, maxWidth, lineHeight);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int drawMultilineCentered(GuiGraphicsExtractor graphics, Component text, int centerX, int startY, int maxWidth, int lineHeight) {
        String raw = text.getString();
        // The -1 limit keeps trailing empty pieces, so a trailing newline still adds a blank line.
        String[] paragraphs = raw.split("\n", -1);
        int y = startY;
        for (String paragraph : paragraphs) {
            // Empty paragraphs advance one line height, which gives blank lines between
            // paragraphs.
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
        // Returns the y just below the last line drawn, which the caller uses to place the world
        // line.
        return y;
    }

    @Override
    public void onClose() {
        // Both the cancel button and Esc return to the parent screen.
        this.minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    private Component getAnimatedTitle() {
        String fullText = this.title.getString();
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - titleAnimationStart;
        // For a 20-character title at 100 ms this gives 100*20/250 = 8 characters; once 250 ms
        // have passed, the cap below shows the full title.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        return Component.literal(getVisibleSubstring(fullText, visibleChars));
    }

    private int countVisibleChars(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A § and the character after it count as zero visible characters; a lone trailing §
            // counts as one.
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
            if (c == '§' && i + 1 < input.length()) {
                sb.append(c).append(input.charAt(i + 1));
                i++;
            } else {
                // The cut happens at the first visible character past the budget, so formatting
                // codes before it are kept; for example, "§aAB" with a count of 1 gives "§aA".
                if (visible >= visibleCount) break;
                sb.append(c);
                visible++;
            }
        }
        return sb.toString();
    }
}
