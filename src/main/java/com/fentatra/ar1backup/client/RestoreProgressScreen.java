/*
 * Shows the progress of a backup restore and returns to another screen when it ends. init runs
 * once per instance: it resets BackupManager's shared counters and starts a background thread that
 * waits 500 ms and then runs the given restore action. tick, on the game thread, polls
 * BackupManager's running flag, processed-file counter and restore future to detect completion,
 * failure or a 30-second stall, and after finishing waits 1.5 s before switching screens.
 * Rendering reads the same state to draw a starting message, live progress or the fading-in
 * result, revealing text character by character.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.BackupManager;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.ModLogger;
import com.fentatra.ar1backup.ProgressTextAnimator;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

public class RestoreProgressScreen extends Screen {
    private final Runnable restoreAction;
    private final boolean allowActiveWorldRewrite;
    private final Screen parent;
    private final String backupDisplayName;
    private final boolean fromActiveWorld;

    /**
     * These three are written by the worker thread on failure and read by tick and rendering on
     * the game thread, hence volatile.
     */
    private volatile boolean restoreFinished = false;
    private volatile long finishTime = -1;
    private volatile Component errorMessage = null;
    /**
     * Becomes true once BackupManager reports a restore running; until then the stall check is
     * skipped and the starting text is shown.
     */
    private boolean everStartedProgress = false;
    /**
     * Guards init so that a resize, which reruns init, does not start a second restore.
     */
    private boolean restoreStarted = false;

    private long tickStartTime = -1;
    private long titleAnimationStart;
    private static final long TITLE_ANIMATION_DURATION_MS = 150;
    private long successAnimationStart;
    private long errorAnimationStart;
    private static final long FADE_IN_DURATION_MS = 300;
    private long startingAnimationStart;
    private static final long STARTING_DELAY_MS = 50;

    // Поля для анимаций
    private long worldNameAnimationStart;
    private long autoCloseAnimationStart;

    /**
     * Starts at -1 so the first tick always sees a change (the counter was reset to 0) and records
     * a progress time.
     */
    private int lastProcessedFiles = -1;
    private long lastProgressTime = -1;
    private static final long MAX_IDLE_MS = 30000;

    public RestoreProgressScreen(Runnable restoreAction, boolean allowActiveWorldRewrite, Screen parent, String backupDisplayName, boolean fromActiveWorld) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.restore_progress_title")));
        this.restoreAction = restoreAction;
        this.allowActiveWorldRewrite = allowActiveWorldRewrite;
        this.parent = parent;
        this.backupDisplayName = backupDisplayName;
        this.fromActiveWorld = fromActiveWorld;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    protected void init() {
        if (restoreStarted) return;
        restoreStarted = true;

        // The counters are static and shared with BackupManager, so they are cleared before the
        // worker starts so that values from an earlier restore are not shown.
        BackupManager.restoreProcessedFiles.set(0);
        BackupManager.restoreTotalFiles.set(0);
        ProgressTextAnimator.resetProgressLevel();

        this.finishTime = -1;
        this.errorMessage = null;
        this.restoreFinished = false;
        this.everStartedProgress = false;
        this.tickStartTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        this.titleAnimationStart = now;
        this.successAnimationStart = now;
        this.errorAnimationStart = now;

        // Установка времени старта анимаций с задержками
        this.startingAnimationStart = now + STARTING_DELAY_MS; // 50 мс после инициализации
        this.worldNameAnimationStart = now;      // немедленно после инициализации
        this.autoCloseAnimationStart = now;      // немедленно после инициализации

        // With a null action no thread is started here; tick still waits on BackupManager's
        // future.
        if (restoreAction != null) {
            new Thread(() -> {
                try {
                    // Delay before restoring; an interrupt during it skips the restore entirely.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Set on the worker thread right before the action runs, so the flag applies to
                // this restore.
                BackupManager.setAllowActiveWorldRewrite(allowActiveWorldRewrite);
                try {
                    restoreAction.run();
                } catch (Throwable t) {
                    ModLogger.error("backup.log.error.restore_error", t);
                    // An exception from the action is shown as its message, or as the exception
                    // class name when it has none, and marks the restore finished so the usual 1.5
                    // s close applies.
                    this.errorMessage = Component.literal(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
                    this.errorAnimationStart = System.currentTimeMillis();
                    this.restoreFinished = true;
                    this.finishTime = System.currentTimeMillis();
                }
            }, "AR1Backup-GuiRestore").start();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (restoreFinished) {
            // Waits 1500 ms after finishTime so the result stays visible; a restore started from
            // the active world, or one with no parent, goes to a new title screen instead of the
            // parent.
            if (System.currentTimeMillis() - finishTime >= 1500) {
                Screen target = !fromActiveWorld && this.parent != null ? this.parent : new TitleScreen();
                this.minecraft.setScreenAndShow(target);
            }
            return;
        }
        long now = System.currentTimeMillis();

        if (BackupManager.isRestoreRunning.get()) {
            everStartedProgress = true;
        }

        int currentProcessed = BackupManager.restoreProcessedFiles.get();
        // Any change in the processed-file count counts as progress and restarts the stall timer.
        if (currentProcessed != lastProcessedFiles) {
            lastProcessedFiles = currentProcessed;
            lastProgressTime = now;
        }

        CompletableFuture<Void> future = BackupManager.getRestoreFuture();
        boolean isRunning = BackupManager.isRestoreRunning.get();

        // Completion needs the future done and the running flag cleared, so a future that finishes
        // before the flag drops is picked up on a later tick.
        if (future != null && future.isDone() && !isRunning) {
            handleRestoreResult();
            restoreFinished = true;
            finishTime = now;
            return;
        }

        // No stall detection until a restore has been seen running.
        if (!everStartedProgress) {
            return;
        }

        long idleTime;
        if (isRunning) {
            // While running, idle time runs from the last change in the processed count, so a
            // count stuck at 120 for over 30 s ends with the generic error; if the flag has
            // dropped but the future is not done, it runs from init.
            idleTime = (lastProgressTime > 0) ? (now - lastProgressTime) : (now - tickStartTime);
        } else {
            idleTime = now - tickStartTime;
        }

        if (idleTime > MAX_IDLE_MS) {
            this.errorMessage = Component.literal(GuiLocalization.get("text.ar1backup.gui.restore_error_generic"));
            this.errorAnimationStart = now;
            this.restoreFinished = true;
            this.finishTime = now;
        }
    }

    private void handleRestoreResult() {
        // Reads the outcome BackupManager stored for the last restore; a failure with no stored
        // message falls back to the generic error text.
        if (!BackupManager.lastRestoreSuccess) {
            this.errorMessage = BackupManager.getLastRestoreErrorMessage();
            if (this.errorMessage == null) {
                this.errorMessage = Component.literal(GuiLocalization.get("text.ar1backup.gui.restore_error_generic"));
            }
            this.errorAnimationStart = System.currentTimeMillis();
        } else {
            this.successAnimationStart = System.currentTimeMillis();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

        int padding = 6;
        int bgColor = ARGB.color(180, 16, 16, 16);
        int borderColor = ARGB.opaque(0x808080);

        int panelWidth = 250;
        int headerHeight = 24;

        int bodyInnerHeight = 70;
        int panelHeight = headerHeight + bodyInnerHeight;
        int panelX = this.width / 2 - panelWidth / 2;
        // The panel top is 46 px above the vertical centre and its 94-px height ends 48 px below
        // it; the status line at height/2 + 10 plus one text line falls in the lower part of that
        // body.
        int panelY = this.height / 2 - 40 - padding;

        int headerColor = ARGB.color(100, 192, 192, 192);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + headerHeight, headerColor);

        graphics.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, bgColor);
        graphics.fill(panelX, panelY + headerHeight - 1, panelX + panelWidth, panelY + headerHeight, ARGB.opaque(0x606060));

        graphics.outline(panelX, panelY, panelWidth, panelHeight, borderColor);

        Component animatedTitle = getAnimatedTitle();
        graphics.centeredText(this.font, animatedTitle, panelX + panelWidth / 2,
                panelY + (headerHeight - this.font.lineHeight) / 2, ARGB.opaque(0xFFFFFF));

        // The restoring-world line appears only when a non-empty display name was given.
        if (this.backupDisplayName != null && !this.backupDisplayName.isEmpty()) {
            String worldNameText = GuiLocalization.format("text.ar1backup.gui.restoring_world", this.backupDisplayName);
            Component animatedWorldName = getAnimatedText(worldNameText, worldNameAnimationStart);
            int worldNameY = panelY + headerHeight + 18;
            graphics.centeredText(this.font, animatedWorldName,
                    panelX + panelWidth / 2, worldNameY, ARGB.opaque(0xFFFFFF));
        }

        int baseTextY = this.height / 2 + 10;
        int textY = baseTextY + (this.font.lineHeight + 2);

        // Exactly one status line is drawn: the result once finished, the starting text before any
        // running restore has been seen, otherwise live progress.
        if (restoreFinished) {
            if (errorMessage != null) {
                int textColor = getFadeInColor(errorAnimationStart);
                graphics.centeredText(this.font, errorMessage,
                        panelX + panelWidth / 2, textY, textColor);
            } else {
                Component successText = Component.literal(
                        GuiLocalization.get("text.ar1backup.gui.restore_success_short"));
                int textColor = getFadeInColor(successAnimationStart);
                graphics.centeredText(this.font, successText,
                        panelX + panelWidth / 2, textY, textColor);
            }
        } else if (!everStartedProgress) {
            String startingText = GuiLocalization.get("text.ar1backup.gui.restore_starting");
            // startingAnimationStart lies 50 ms after init, so during that time elapsed is
            // negative, the visible count is negative and the text stays empty.
            Component animatedStarting = getAnimatedText(startingText, startingAnimationStart);
            graphics.centeredText(this.font, animatedStarting,
                    panelX + panelWidth / 2, textY, ARGB.opaque(0xFFFFFF));
        } else {
            // The percent selects the level component, while the label itself is animated by
            // ProgressTextAnimator, whose level state init reset.
            int percent = BackupManager.getRestorePercent();
            Component animatedProgress = ProgressTextAnimator.getAnimatedText(
                    Component.translatable("text.ar1backup.progress.restore_text"));
            Component level = ProgressTextAnimator.getLevelComponent(percent);
            Component progress = Component.translatable(
                    "text.ar1backup.progress", animatedProgress, level);
            graphics.centeredText(this.font, progress, panelX + panelWidth / 2, textY, ARGB.opaque(0xFFFFFF));
        }

        // Note о закрытии с анимацией
        Component autoCloseNote = Component.literal(
                GuiLocalization.get("text.ar1backup.gui.auto_close_note"));
        // Timed from init, so the note fades in over the first 300 ms regardless of restore state.
        int autoCloseColor = getFadeInColor(autoCloseAnimationStart);
        graphics.centeredText(this.font, autoCloseNote,
                this.width / 2, this.height - 20, autoCloseColor);

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private Component getAnimatedTitle() {
        return getAnimatedText(this.title.getString(), this.titleAnimationStart);
    }

    private Component getAnimatedText(String fullText, long animationStart) {
        int totalVisibleChars = countVisibleChars(fullText);
        long elapsed = System.currentTimeMillis() - animationStart;
        // Every typed text shares the 150 ms reveal time regardless of length: 30 visible
        // characters at 75 ms show 15.
        int visibleChars = (int) (elapsed * totalVisibleChars / TITLE_ANIMATION_DURATION_MS);
        if (visibleChars >= totalVisibleChars) visibleChars = totalVisibleChars;
        String visibleText = getVisibleSubstring(fullText, visibleChars);
        return Component.literal(visibleText);
    }

    private int getFadeInColor(long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        // Alpha rises linearly to 255 over 300 ms; at 150 ms it is 127, and it stays fully opaque
        // afterwards.
        float progress = Math.min(1.0f, elapsed / (float) FADE_IN_DURATION_MS);
        int alpha = (int) (progress * 255);
        return ARGB.color(alpha, 255, 255, 255);
    }

    /**
     * A section sign plus the next character is one formatting code and is not counted; a section
     * sign at the very end counts as visible.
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
     * Codes reached before the cut-off are kept so colours still apply; copying stops at the first
     * visible character past visibleCount.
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
    public boolean shouldCloseOnEsc() {
        // Escape is ignored, so this screen is left only through the automatic switch in tick.
        return false;
    }
}
