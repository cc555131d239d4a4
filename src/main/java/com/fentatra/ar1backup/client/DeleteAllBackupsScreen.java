/*
 * Shows a confirmation dialog that deletes the non-favourite .zip backups once the user types a
 * random four-digit code. init lays out the panel and widgets and creates the code on its first
 * run, keeping both the code and any typed text when init runs again. Each frame, rendering draws
 * the panel, the wrapped backup directory path, a note and the code prompt. The confirm button
 * calls confirmDeletion, which on a match deletes the files, runs the caller's callback and
 * returns to the parent screen.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.BackupManager;
import com.fentatra.ar1backup.GuiLocalization;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

public class DeleteAllBackupsScreen extends Screen {
    private final Screen parent;
    private final Runnable onDeleted;

    private int panelX, panelY, panelWidth, panelHeight;
    private EditBox codeField;
    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 250;

    /**
     * Stays null until the first init, then keeps the same code for the life of this screen
     * instance, so a resize (which reruns init) does not change the code the user is reading.
     */
    private String confirmationCode = null;

    public DeleteAllBackupsScreen(Screen parent, Runnable onDeleted) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.delete_all_title")));
        this.parent = parent;
        this.onDeleted = onDeleted;
    }

    @Override
    protected void init() {
        // Генерируем код при первом открытии
        if (confirmationCode == null) {
            Random rnd = new Random();
            // %04d pads to four digits so small values still show four characters, e.g. 7 becomes
            // 0007, matching the field's four-character limit and the length check in
            // confirmDeletion.
            confirmationCode = String.format("%04d", rnd.nextInt(10000));
        }

        // Сохраняем текущий ввод пользователя, если поле уже существует
        String savedInput = codeField != null ? codeField.getValue() : "";

        this.panelWidth = 320;
        this.panelHeight = 200;
        // Centres the fixed 320x200 panel; on a 400x300 screen that gives panelX 40 and panelY 50.
        this.panelX = (this.width - panelWidth) / 2;
        this.panelY = (this.height - panelHeight) / 2;

        // Reset on every init, so the typed-in title replays after a resize.
        this.titleAnimationStart = System.currentTimeMillis();

        int fieldWidth = 80;
        int buttonWidth = 90;
        int gap = 10;
        int totalWidth = fieldWidth + gap + buttonWidth;
        // The field and confirm button are centred as one 180-px group, so startX sits 70 px in
        // from the panel's left edge; both sit 30 px above the panel bottom.
        int startX = this.panelX + (this.panelWidth - totalWidth) / 2;
        int bottomY = this.panelY + this.panelHeight - 30;

        // Поле для ввода кода (создаём заново, но с сохранённым текстом)
        this.codeField = new EditBox(this.font, startX, bottomY, fieldWidth, 20, Component.empty());
        // Four characters matches the code length; the saved text is put back because init
        // replaces the previous EditBox with a new one.
        this.codeField.setMaxLength(4);
        this.codeField.setValue(savedInput); // восстанавливаем введённое значение
        this.addRenderableWidget(this.codeField);

        // Кнопка подтверждения
        this.addRenderableWidget(Button.builder(
                Component.literal(GuiLocalization.get("text.ar1backup.gui.delete_all_confirm_button")),
                b -> confirmDeletion()
        ).bounds(startX + fieldWidth + gap, bottomY, buttonWidth, 20).build());

        // Кнопка закрытия (зачёркнутый чекбокс)
        this.addRenderableWidget(Button.builder(
                Component.literal("§c☒"), b -> this.onClose()
        ).bounds(this.panelX + panelWidth - 24, this.panelY + 2, 20, 20).build());
    }

    private void confirmDeletion() {
        String input = codeField.getValue();
        // Deletion happens only on an exact match with the generated code; any other input clears
        // the field and leaves the screen open for another attempt.
        if (input.length() == 4 && input.chars().allMatch(Character::isDigit) && input.equals(confirmationCode)) {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            Path backupDir = BackupManager.getBackupDirectory(gameDir);
            // Files.list is not recursive, so only files directly in the backup directory are
            // considered; if listing fails (for example a missing directory) nothing is deleted.
            try (Stream<Path> files = Files.list(backupDir)) {
                // Only names ending in .zip are deleted, and files whose name starts with [Fav]
                // are kept.
                files.filter(p -> p.toString().endsWith(".zip"))
                        .filter(p -> !p.getFileName().toString().startsWith("[Fav]"))
                        .forEach(p -> {
                            // A file that cannot be deleted is skipped and the remaining files are
                            // still processed.
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException e) {
                            }
                        });
            } catch (IOException e) {
            }
            // The callback and close run after any matching code, whether or not listing or
            // deletion succeeded, so the caller can refresh its view.
            if (onDeleted != null) onDeleted.run();
            this.onClose();
        } else {
            // Код неверен — сбрасываем поле ввода
            codeField.setValue("");
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

        int headerHeight = 24;

        int headerColor = ARGB.color(100, 192, 192, 192);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);

        int bgColor = ARGB.color(180, 16, 16, 16);
        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));
        graphics.outline(panelX, panelY, panelWidth, panelHeight, ARGB.opaque(0x808080));

        // Анимированный заголовок
        Component animatedTitle = getAnimatedTitle();
        graphics.centeredText(this.font, animatedTitle, panelX + panelWidth / 2,
                panelY + (headerHeight - this.font.lineHeight) / 2, ARGB.opaque(0xFFFFFF));

        // Текст с переносом
        int textX = panelX + 10;
        int maxWidth = panelWidth - 20;
        int lineHeight = this.font.lineHeight + 2;
        int currentY = panelY + headerHeight + 8;

        // Путь (может быть длинным, переносим)
        String prefix = GuiLocalization.get("text.ar1backup.gui.delete_all_path_prefix");
        Path backupDir = BackupManager.getBackupDirectory(Minecraft.getInstance().gameDirectory.toPath());
        String pathStr = backupDir.toString();
        int prefixWidth = this.font.width(prefix);
        // The first line shares its width with the prefix, so only the part of the path that fits
        // after it is taken; the rest continues on full-width lines below.
        int firstLinePathWidth = maxWidth - prefixWidth;
        String firstLinePath = this.font.plainSubstrByWidth(pathStr, firstLinePathWidth);
        String firstLine = prefix + firstLinePath;
        graphics.text(this.font, firstLine, textX, currentY, ARGB.opaque(0xFFFFFF));
        currentY += lineHeight;

        // plainSubstrByWidth returns a leading substring, so its length marks where the next line
        // starts; at most three more lines are drawn and any path text beyond them is not shown.
        String remaining = pathStr.substring(firstLinePath.length());
        int maxPathLines = 3;
        int lines = 0;
        while (remaining.length() > 0 && lines < maxPathLines) {
            String line = this.font.plainSubstrByWidth(remaining, maxWidth);
            graphics.text(this.font, line, textX, currentY, ARGB.opaque(0xFFFFFF));
            currentY += lineHeight;
            remaining = remaining.substring(line.length());
            lines++;
        }

        // Safe note (многострочный)
        String safeNote = GuiLocalization.get("text.ar1backup.gui.delete_all_safe_note");
        Component safeComponent = Component.literal(safeNote);
        List<FormattedCharSequence> safeLines = this.font.split(safeComponent, maxWidth);
        for (FormattedCharSequence line : safeLines) {
            // Note lines stop once the cursor reaches 35 px above the panel bottom, so a long note
            // is cut off instead of running into the input row.
            if (currentY < panelY + panelHeight - 35) {
                graphics.text(this.font, line, textX, currentY, ARGB.opaque(0xFFFFFF));
                currentY += lineHeight;
            } else break;
        }

        // Фраза с кодом подтверждения над полем ввода
        Component codePrompt = Component.literal(
                GuiLocalization.get("text.ar1backup.gui.delete_all_prompt") + " " + confirmationCode
        );
        // The code itself is drawn here, 52 px above the panel bottom, just above the input row.
        graphics.centeredText(this.font, codePrompt, panelX + panelWidth / 2, panelY + panelHeight - 52, ARGB.opaque(0xFFFFFF));

        // Called last so the widgets draw over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private Component getAnimatedTitle() {
        String fullText = this.title.getString();
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - titleAnimationStart;
        // Characters revealed grow linearly over 250 ms: for a title of 20 visible characters, 125
        // ms after init gives 10; later frames clamp to the full count.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        String visibleText = getVisibleSubstring(fullText, visibleChars);
        return Component.literal(visibleText);
    }

    /**
     * A section sign plus the next character is one formatting code and counts as zero visible
     * characters; a section sign at the very end counts as one.
     */
    private int countVisibleChars(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '§' && i + 1 < str.length()) {
                i++;
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Formatting codes reached before the cut point are copied so the revealed part keeps its
     * colours; the loop stops at the first visible character past visibleCount, so a zero or
     * negative count yields only leading codes.
     */
    private String getVisibleSubstring(String str, int visibleCount) {
        StringBuilder sb = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '§' && i + 1 < str.length()) {
                sb.append(c).append(str.charAt(i + 1));
                i++;
            } else {
                if (visible < visibleCount) {
                    sb.append(c);
                    visible++;
                } else {
                    break;
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this dialog, both after deletion and from the close
        // button or Escape.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
