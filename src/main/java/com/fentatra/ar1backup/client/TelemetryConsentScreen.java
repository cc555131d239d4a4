/*
 * Shows a telemetry consent panel with a wrapped, scrollable message and keeps both consent
 * buttons disabled until the text has been scrolled to its end. init lays out the panel, text area
 * and buttons, and extractRenderState re-wraps the message each frame, clamps the scroll offset,
 * updates the read flag and caches scrollbar geometry. The mouse handlers use that cached geometry
 * for thumb dragging and track clicks, so they act on whatever the latest frame drew. Either
 * consent button writes and saves the config, sends one telemetry report and moves on to the
 * screen given to the constructor, while closing only sets the session flag.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.config.ModConfig;
import com.fentatra.ar1backup.telemetry.TelemetrySender;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.NonNull;

public class TelemetryConsentScreen extends Screen {

    /**
     * Static and volatile, so it is shared by every instance; only onClose sets it, and the
     * consent buttons leave it untouched.
     */
    private static volatile boolean dismissedThisSession = false;

    public static boolean wasDismissed() {
        return dismissedThisSession;
    }

    public static void resetDismissed() {
        dismissedThisSession = false;
    }

    /**
     * Shown after either consent choice or after closing.
     */
    private final Screen continueScreen;

    private int panelX, panelY, panelWidth, panelHeight;

    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 250;

    private int scrollOffset = 0;
    private int maxVisibleLines = 0;
    private int textAreaTop, textAreaBottom;
    /**
     * Refreshed on each render; cachedThumbY of -1 with cachedMaxScroll of 0 means no scrollbar is
     * drawn, which mouseClicked checks before hit-testing.
     */
    private int cachedThumbY = -1, cachedThumbHeight = 0, cachedMaxScroll = 0, cachedTrackTop = 0, cachedTrackBottom = 0;
    private boolean draggingScrollbar = false;
    private int dragOffsetY = 0;

    private Button oneTimeButton;
    private Button acceptButton;

    /**
     * Rendering only ever sets this to true, so once reached it stays true until init runs again.
     */
    private boolean readToBottom = false;

    public TelemetryConsentScreen(Screen continueScreen) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.consent_title")));
        this.continueScreen = continueScreen;
    }

    @Override
    protected void init() {
        // The panel is at least 320 px wide, otherwise half the screen, and 72% tall; on an
        // 854x480 screen that gives 427x345 at (213, 67).
        this.panelWidth = Math.max(320, this.width / 2);
        this.panelHeight = (int)(this.height * 0.72);
        this.panelX = (this.width - panelWidth) / 2;
        this.panelY = (this.height - panelHeight) / 2;

        this.titleAnimationStart = System.currentTimeMillis();

        int headerHeight = 24;
        int buttonsOffset = 40;
        this.textAreaTop = panelY + headerHeight + 10;
        this.textAreaBottom = panelY + panelHeight - buttonsOffset;

        int availableHeight = textAreaBottom - textAreaTop;
        // Lines take font height plus 2 px, matching the spacing used in render; with a 9 px font
        // and the 854x480 example the area runs from 101 to 372, so 271 / 11 = 24 lines fit.
        this.maxVisibleLines = Math.max(1, availableHeight / (font.lineHeight + 2));
        this.scrollOffset = 0;

        // The top-right close button routes through onClose, so it never changes the config.
        addRenderableWidget(Button.builder(
                Component.literal("§c☒"),
                button -> this.onClose()
        ).bounds(panelX + panelWidth - 24, panelY + 2, 20, 20).build());

        int buttonWidth = 130;
        int gap = 12;
        int totalWidth = buttonWidth * 2 + gap;
        int leftX = panelX + (panelWidth - totalWidth) / 2;
        // Buttons sit 30 px above the panel bottom, inside the 40 px kept free below the text
        // area.
        int buttonY = panelY + panelHeight - 30;

        this.oneTimeButton = Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.consent_one_time")),
                button -> applyOneTime()
        ).bounds(leftX, buttonY, buttonWidth, 20).build();
        addRenderableWidget(oneTimeButton);

        this.acceptButton = Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.consent_accept")),
                button -> applyPermanent()
        ).bounds(leftX + buttonWidth + gap, buttonY, buttonWidth, 20).build();
        addRenderableWidget(acceptButton);

        // init also runs on resize, so a resize relocks the buttons and resets the scroll to the
        // top.
        oneTimeButton.active = false;
        acceptButton.active = false;
        readToBottom = false;
    }

    /**
     * Enables telemetry for good and clears any decline time; if CONFIG is null the save is
     * skipped but the send and screen change still happen.
     */
    private void applyPermanent() {
        ModConfig cfg = AR1Backup.CONFIG;
        if (cfg != null) {
            cfg.telemetryEnabled = true;
            cfg.telemetryConsentAsked = true;
            cfg.telemetryDeclineTimestamp = 0;
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
        TelemetrySender.sendOnceNow();
        minecraft.setScreenAndShow(continueScreen);
    }

    /**
     * Records a decline with the current time and turns telemetry off, yet sendOnceNow is still
     * called, so one report is sent for this choice.
     */
    private void applyOneTime() {
        ModConfig cfg = AR1Backup.CONFIG;
        if (cfg != null) {
            cfg.telemetryEnabled = false;
            cfg.telemetryConsentAsked = true;
            cfg.telemetryDeclineTimestamp = System.currentTimeMillis();
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
        TelemetrySender.sendOnceNow();
        minecraft.setScreenAndShow(continueScreen);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= panelX && mouseX <= panelX + panelWidth && mouseY >= textAreaTop && mouseY <= textAreaBottom) {
            // The cast applies before the multiply, so a fractional delta under 1 becomes 0 and
            // one full notch moves 2 lines; only the lower bound is clamped here, the next render
            // clamps the top.
            scrollOffset -= (int) verticalAmount * 2;
            if (scrollOffset < 0) scrollOffset = 0;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(@NonNull MouseButtonEvent event, boolean consumed) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // Only the left button, and only when the last frame drew a scrollbar.
        if (button == 0 && cachedMaxScroll > 0 && cachedThumbY >= 0) {
            // Same 4 px wide track, 8 px from the panel's right edge, that render draws.
            int trackX = panelX + panelWidth - 8;
            int trackRight = trackX + 4;
            if (mouseX >= trackX && mouseX <= trackRight) {
                if (mouseY >= cachedThumbY && mouseY <= cachedThumbY + cachedThumbHeight) {
                    draggingScrollbar = true;
                    // Keeping the grab offset stops the thumb from jumping so its top lines up
                    // with the cursor.
                    dragOffsetY = (int) mouseY - cachedThumbY;
                    return true;
                }
                if (mouseY >= cachedTrackTop && mouseY <= cachedTrackBottom) {
                    int trackHeight = cachedTrackBottom - cachedTrackTop;
                    // A track click centres the thumb on the cursor and maps that to an offset:
                    // with track 101 to 372, thumb 20, range 251 and maxScroll 10, a click at y
                    // 200 gives thumb 190 and (89 / 251) * 10 = 3.
                    int targetThumbY = (int) mouseY - cachedThumbHeight / 2;
                    targetThumbY = Math.clamp(targetThumbY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
                    int range = trackHeight - cachedThumbHeight;
                    if (range > 0) {
                        scrollOffset = (int) ((targetThumbY - cachedTrackTop) / (float) range * cachedMaxScroll);
                        scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
                    }
                    draggingScrollbar = true;
                    dragOffsetY = (int) mouseY - targetThumbY;
                    return true;
                }
            }
        }

        return super.mouseClicked(event, consumed);
    }

    @Override
    public boolean mouseDragged(@NonNull MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        int button = event.button();
        if (button == 0 && draggingScrollbar && cachedMaxScroll > 0) {
            int trackHeight = cachedTrackBottom - cachedTrackTop;
            int range = trackHeight - cachedThumbHeight;
            // With no free travel the thumb fills the track, but the drag is still consumed.
            if (range <= 0) return true;
            int newThumbY = (int) mouseY - dragOffsetY;
            newThumbY = Math.clamp(newThumbY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
            // Same thumb-to-offset mapping as a track click, based on the previous frame's cached
            // values.
            scrollOffset = (int) ((newThumbY - cachedTrackTop) / (float) range * cachedMaxScroll);
            scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(@NonNull MouseButtonEvent event) {
        int button = event.button();
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the panel.
        graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

        int headerHeight = 24;
        int headerColor = ARGB.color(100, 0xC0, 0xC0, 0xC0);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);
        int bgColor = ARGB.color(180, 16, 16, 16);
        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));
        graphics.outline(panelX, panelY, panelWidth, panelHeight, ARGB.opaque(0x808080));

        Component animatedTitle = getAnimatedTitle();
        graphics.centeredText(font, animatedTitle, panelX + panelWidth / 2, panelY + (headerHeight - font.lineHeight) / 2 + 3, ARGB.opaque(0xFFFFFF));

        String messageText = GuiLocalization.get("text.ar1backup.gui.consent_message");
        var messageComponent = Component.literal(messageText);
        int textX = panelX + 12;
        int maxWidth = panelWidth - 24;
        int lineHeight = font.lineHeight + 2;

        // Wrapped every frame to the panel width minus a 12 px margin on each side.
        var lines = font.split(messageComponent, maxWidth);
        int totalLines = lines.size();

        int maxScroll = Math.max(0, totalLines - maxVisibleLines);
        // The upper clamp lives here because the wheel handler only clamps at zero.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        // The consent buttons unlock once the message has been scrolled to its end.
        if (maxScroll == 0) {
            readToBottom = true;
        } else if (scrollOffset >= maxScroll) {
            readToBottom = true;
        }

        // The null checks cover a render that comes before init has built the buttons.
        if (oneTimeButton != null) oneTimeButton.active = readToBottom;
        if (acceptButton != null) acceptButton.active = readToBottom;

        int y = textAreaTop;
        int endIndex = Math.min(scrollOffset + maxVisibleLines, totalLines);
        for (int lineIndex = scrollOffset; lineIndex < endIndex; lineIndex++) {
            graphics.text(font, lines.get(lineIndex), textX, y, ARGB.opaque(0xFFFFFF));
            y += lineHeight;
        }

        if (maxScroll > 0) {
            int trackX = panelX + panelWidth - 8;
            int trackTop = textAreaTop;
            int trackBottom = textAreaBottom;
            int trackHeight = trackBottom - trackTop;
            // Thumb size follows the visible fraction, at least 20 px: 271 * 24 / 34 lines = 191,
            // and with maxScroll 10 and offset 5 the thumb top is 101 + 80 * 5 / 10 = 141.
            int thumbHeight = Math.max(20, trackHeight * maxVisibleLines / totalLines);
            int thumbY = trackTop + (trackHeight - thumbHeight) * scrollOffset / maxScroll;

            // Stored for the mouse handlers, which run between frames.
            cachedThumbY = thumbY; cachedThumbHeight = thumbHeight; cachedMaxScroll = maxScroll;
            cachedTrackTop = trackTop; cachedTrackBottom = trackBottom;

            graphics.fill(trackX, trackTop, trackX + 4, trackBottom, ARGB.opaque(0x404040));
            graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbHeight, ARGB.opaque(0xA0A0A0));
        } else {
            cachedMaxScroll = 0;
            cachedThumbY = -1;
        }

        // The hint sits 42 px above the panel bottom, between the text and the buttons.
        if (!readToBottom && oneTimeButton != null) {
            var hint = Component.literal(GuiLocalization.get("text.ar1backup.gui.consent_scroll_hint"));
            graphics.centeredText(font, hint, panelX + panelWidth / 2, panelY + panelHeight - 42, ARGB.opaque(0xFFAA00));
        }

        // Widgets are drawn last so the buttons appear on top of the panel fill.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private Component getAnimatedTitle() {
        String fullText = this.title.getString();
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - titleAnimationStart;
        // Characters appear linearly over 250 ms: with 10 visible characters, 100 ms elapsed shows
        // 100 * 10 / 250 = 4.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        return Component.literal(getVisibleSubstring(fullText, visibleChars));
    }

    /**
     * A section sign plus the next character is a formatting code and counts as zero width; a lone
     * trailing section sign counts as one.
     */
    private int countVisibleChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) i++;
            else count++;
        }
        return count;
    }

    private String getVisibleSubstring(String text, int visibleCount) {
        StringBuilder sb = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Codes before the cut-off are kept so earlier styling still applies; the loop stops
            // at the first visible character past the limit, dropping any codes after it.
            if (c == '§' && i + 1 < text.length()) { sb.append(c).append(text.charAt(i + 1)); i++; }
            else { if (visible < visibleCount) { sb.append(c); visible++; } else break; }
        }
        return sb.toString();
    }

    @Override
    public void onClose() {
        // Marks the dismissal without writing the config, so no consent is recorded.
        dismissedThisSession = true;
        minecraft.setScreenAndShow(continueScreen);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }
}
