/*
 * Lists the backup archives returned by BackupManager and drives restoring, deleting, favoriting
 * and multi-deleting them through confirmation screens. init picks a compact or wide layout from
 * the screen width, builds the BackupList and loads it. tick rescans every three seconds and
 * rebuilds the list only when a file's name, order, time or size has changed. Each load bumps a
 * shared generation counter, and a daemon thread fills in encryption flags and icons; it posts
 * them to the client thread, which drops results from stale generations. The icon, texture and
 * encryption caches sit on the screen, so rebuilt entries reuse them until cleanupBeforeClose
 * releases them.
 */
package com.fentatra.ar1backup.client;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.BackupManager;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.ModLogger;
import com.fentatra.ar1backup.PasswordManager;
import com.fentatra.ar1backup.config.ModConfig;
import com.fentatra.ar1backup.integration.CustomConfigScreenFactory;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import me.shedaniel.autoconfig.AutoConfig;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.NonNull;

public final class BackupListScreen extends Screen {

    /**
     * Screen that opened this one; onClose uses its type, and whether a world is loaded, to choose
     * where to go next.
     */
    private final Screen parent;
    private BackupList list;
    private EditBox searchBox;

    private Button restoreButton;
    private Button deleteButton;
    private Button favoriteButton;

    /**
     * Holds the user's menu blur value from the first init, so cleanupBeforeClose can put it back
     * after this screen forces blur to 0.
     */
    private int originalBlur;
    /**
     * Holds Files rather than entries, so Ctrl-click picks survive list rebuilds; checkForChanges
     * drops files that disappeared, and a full reload clears the set.
     */
    final Set<File> multiSelected = new HashSet<>();

    /**
     * Set in init when the width is under 520; extractRenderState draws the info text block only
     * when this is false.
     */
    private boolean compactLayout = false;

    /**
     * Keyed by absolute path. It is a concurrent map because the loader thread reads it while the
     * client thread writes to it in registerIcon.
     */
    private final Map<String, Identifier> iconCache = new ConcurrentHashMap<>();
    /**
     * Owns the DynamicTextures behind the cached icons so cleanupBeforeClose can close them. It is
     * only touched from registerIcon and cleanupBeforeClose, both on the client thread.
     */
    private final Map<String, DynamicTexture> textureCache = new HashMap<>();
    // Кэш результата проверки шифрования архивов (ключ — абсолютный путь).
    private final Map<String, Boolean> encryptedCache = new ConcurrentHashMap<>();

    /**
     * Keeps later init calls, such as after a resize or on return from a sub-screen, from
     * overwriting originalBlur with the 0 this screen sets.
     */
    private boolean blurInitialized = false;
    /**
     * Drawn until an archive's own icon.png has been decoded and registered, and kept for archives
     * with no icon.
     */
    private static final Identifier DEFAULT_ICON =
            Identifier.withDefaultNamespace("textures/misc/unknown_server.png");

    // Поколение загрузки — при повторном вызове loadBackupsAsync старое
    // «поколение» отменяется и его callbacks больше не применяются.
    private final AtomicLong currentLoadId = new AtomicLong(0);

    /**
     * Time of the last directory rescan. With the 3000 ms interval, a tick at 10,000 ms after a
     * check at 7,000 ms rescans, and a tick at 9,999 ms does not.
     */
    private long lastRefreshCheckTime = 0L;
    private static final long REFRESH_CHECK_INTERVAL_MS = 3000L;

    public BackupListScreen(Screen parent) {
        super(Component.literal(GuiLocalization.get("text.ar1backup.gui.title")));
        this.parent = parent;
    }

    @Override
    protected void init() {

        // Captures the user's blur only once per open/close cycle; the value is then forced to 0
        // on every init so the list stays readable.
        if (!blurInitialized) {
            originalBlur = minecraft.options.menuBackgroundBlurriness().get();
            blurInitialized = true;
        }
        minecraft.options.menuBackgroundBlurriness().set(0);

        // For example, a width of 480 gives the two-row compact layout, while 520 or more gives
        // the single bottom row.
        compactLayout = this.width < 520;

        int listTop;
        int listBottom;

        if (compactLayout) {
            int searchWidth = this.width - 10;
            searchBox = new EditBox(font, 5, 24, searchWidth, 20,
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.search")));
            // The responder is attached before the list exists, so onSearchChanged has to check
            // for a null list.
            searchBox.setResponder(this::onSearchChanged);
            addRenderableWidget(searchBox);

            // Fits two buttons into the width with 5 px margins and a 5 px gap; for a width of
            // 400, each button is 192 wide and the second starts at x = 202.
            int halfW = (this.width - 15) / 2;

            addRenderableWidget(Button.builder(
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.open_folder")),
                    b -> {
                        Path backupDir = BackupManager.getBackupDirectory(minecraft.gameDirectory.toPath());
                        openFolderInFileManager(backupDir);
                    })
                    .bounds(5, 48, halfW, 20).build());

            addRenderableWidget(Button.builder(
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.delete_all_button")),
                    b -> minecraft.setScreenAndShow(new DeleteAllBackupsScreen(this,
                            () -> list.reloadBackups(searchBox.getValue()))))
                    .bounds(10 + halfW, 48, halfW, 20).build());

            listTop = 76;              // Старт списка под строкой кнопок
            listBottom = 60;           // Зона под кнопками
        } else {
            int searchWidth = 140;
            searchBox = new EditBox(font, this.width / 2 - 95, 24, searchWidth, 20,
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.search")));
            searchBox.setResponder(this::onSearchChanged);
            addRenderableWidget(searchBox);

            addRenderableWidget(Button.builder(
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.open_folder")),
                    b -> {
                        Path backupDir = BackupManager.getBackupDirectory(minecraft.gameDirectory.toPath());
                        openFolderInFileManager(backupDir);
                    })
                    .bounds(this.width / 2 + 55, 24, 100, 20).build());

            addRenderableWidget(Button.builder(
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.delete_all_button")),
                    b -> minecraft.setScreenAndShow(new DeleteAllBackupsScreen(this,
                            () -> list.reloadBackups(searchBox.getValue()))))
                    .bounds(this.width / 2 + 160, 24, 100, 20).build());

            // In wide mode the list starts below the info text lines drawn at y 12 to 60, and
            // leaves 48 px for the bottom button row and the hint line.
            listTop = 72;
            listBottom = 48;
        }

        // The list fills the space between the two reserved bands; for example, a wide layout of
        // height 300 gives 300 - 48 - 72 = 180 px of list.
        list = new BackupList(minecraft, this.height - listBottom - listTop, listTop);
        // Registered with addWidget so it takes input but is not auto-rendered; extractRenderState
        // draws it before the title and buttons.
        addWidget(list);

        if (compactLayout) {
            // Расположение снизу фиксированно от высоты экрана, чтобы кнопки не уезжали за нижний край.
            // Первая строка кнопок (Ф, Restore, Delete)
            int row1Y = this.height - 52;
            // Вторая строка навигации
            int row2Y = this.height - 28;

            // Первая строка: действия (широкие кнопки)
            int actionW = 240;
            // Centers the 240 px action row (20 + 10 + 100 + 10 + 100); at width 400 it starts at
            // x = 80, and on narrow screens it is held at x = 5.
            int actionX = Math.max(5, (this.width - actionW) / 2);

            favoriteButton = this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.favorite_icon")).withStyle(ChatFormatting.GOLD),
                            b -> {
                                BackupEntry selected = list.getSelected();
                                if (selected != null) toggleFavorite(selected);
                            })
                    .bounds(actionX, row1Y, 20, 20).build());
            favoriteButton.setTooltip(Tooltip.create(
                    Component.literal(GuiLocalization.get("text.ar1backup.gui.favorite_tooltip"))));
            // All three action buttons start disabled; updateButtonStatus enables them once there
            // is a selection.
            favoriteButton.active = false;

            restoreButton = this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.restore")),
                            b -> {
                                BackupEntry selected = list.getSelected();
                                if (selected != null) confirmRestore(selected);
                            })
                    .bounds(actionX + 30, row1Y, 100, 20).build());
            restoreButton.active = false;

            deleteButton = this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.delete")),
                            b -> {
                                // A non-empty multi-selection takes priority over the single
                                // highlighted entry; a lone favorite is never passed to
                                // confirmDelete.
                                if (!multiSelected.isEmpty()) {
                                    confirmDeleteMultiple();
                                } else {
                                    BackupEntry selected = list.getSelected();
                                    if (selected != null && !selected.favorite) confirmDelete(selected);
                                }
                            })
                    .bounds(actionX + 140, row1Y, 100, 20).build());
            deleteButton.active = false;

            // Вторая строка: навигация и конфиг
            int navW = 275;
            // Centers the 275 px navigation row (80 + 10 + 100 + 10 + 75) the same way, with a
            // minimum left margin of 5.
            int navX = Math.max(5, (this.width - navW) / 2);
            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.button1")),
                            b -> minecraft.setScreenAndShow(new BackupInfoPopupScreen(this)))
                    .bounds(navX, row2Y, 80, 20).build());
            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.back")),
                            b -> onClose())
                    .bounds(navX + 90, row2Y, 100, 20).build());
            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.button2")),
                            b -> minecraft.setScreenAndShow(CustomConfigScreenFactory.createConfigScreen(this)))
                    .bounds(navX + 200, row2Y, 75, 20).build());

        } else {
            // All wide-layout buttons share one row 32 px above the bottom, which leaves room for
            // the hint drawn at height - 44 and the footer at height - 10.
            int bottomY = this.height - 32;

            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.button1")),
                            b -> minecraft.setScreenAndShow(new BackupInfoPopupScreen(this)))
                    .bounds(5, bottomY, 80, 20).build());

            Component favIcon = Component.literal(
                            GuiLocalization.get("text.ar1backup.gui.favorite_icon"))
                    .withStyle(ChatFormatting.GOLD);

            favoriteButton = this.addRenderableWidget(Button.builder(favIcon, b -> {
                        BackupEntry selected = list.getSelected();
                        if (selected != null) toggleFavorite(selected);
                    })
                    .bounds(this.width / 2 - 180, bottomY, 20, 20).build());
            favoriteButton.setTooltip(Tooltip.create(Component.literal(GuiLocalization.get("text.ar1backup.gui.favorite_tooltip"))));
            favoriteButton.active = false;

            restoreButton = this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.restore")),
                            b -> {
                                BackupEntry selected = list.getSelected();
                                if (selected != null) confirmRestore(selected);
                            })
                    .bounds(this.width / 2 - 155, bottomY, 100, 20).build());
            restoreButton.active = false;

            deleteButton = this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.delete")),
                            b -> {
                                if (!multiSelected.isEmpty()) {
                                    confirmDeleteMultiple();
                                } else {
                                    BackupEntry selected = list.getSelected();
                                    if (selected != null && !selected.favorite) confirmDelete(selected);
                                }
                            })
                    .bounds(this.width / 2 - 50, bottomY, 100, 20).build());
            deleteButton.active = false;

            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.back")),
                            b -> onClose())
                    .bounds(this.width / 2 + 55, bottomY, 100, 20).build());

            this.addRenderableWidget(Button.builder(
                            Component.literal(GuiLocalization.get("text.ar1backup.gui.button2")),
                            b -> minecraft.setScreenAndShow(CustomConfigScreenFactory.createConfigScreen(this)))
                    .bounds(this.width - 80, bottomY, 75, 20).build());
        }

        // Runs on every init, including a return from a sub-screen, with the fresh empty search
        // box: it shows every archive, scrolls to the top and clears any multi-selection.
        list.loadBackupsAsync("", true, true);
        updateButtonStatus();
        // Starts the tick interval now, so the first rescan does not follow straight after the
        // load above.
        lastRefreshCheckTime = System.currentTimeMillis();

        // Телеметрия: показываем окно согласия, если пользователь
        // ещё не отвечал и телеметрия не включена.
        if (AR1Backup.CONFIG == null) {
            // Without a loaded config there is nothing to read or save, so the consent logic is
            // skipped.
            return;
        }
        ModConfig cfg = AR1Backup.CONFIG;

        // Сбрасываем сохранённый отказ телеметрии, если прошло больше 14 дней —
        // после этого снова покажем окно согласия при следующем открытии экрана.
        if (!cfg.telemetryEnabled && cfg.telemetryConsentAsked
                && cfg.telemetryDeclineTimestamp > 0L) {
            // A decline expires after 14 days (1,209,600,000 ms). Clearing telemetryConsentAsked
            // and the timestamp, then saving, makes the check below show the dialog again.
            long elapsed = System.currentTimeMillis() - cfg.telemetryDeclineTimestamp;
            long fourteenDaysMs = 14L * 24L * 60L * 60L * 1000L;
            if (elapsed > fourteenDaysMs) {
                cfg.telemetryConsentAsked = false;
                cfg.telemetryDeclineTimestamp = 0L;
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }

        // Opened through minecraft.execute so the screen switch happens after init has returned.
        // TelemetryConsentScreen.wasDismissed stops it reopening within the session, and onClose
        // resets that flag.
        if (!cfg.telemetryConsentAsked && !cfg.telemetryEnabled
                && !TelemetryConsentScreen.wasDismissed()) {
            minecraft.execute(() -> minecraft.setScreenAndShow(new TelemetryConsentScreen(this)));
        }
    }

    /**
     * Each keystroke rescans the directory with the new filter, resets scroll and multi-selection,
     * and then refreshes the buttons.
     */
    private void onSearchChanged(String text) {
        if (list != null) {
            list.reloadBackups(text);
            updateButtonStatus();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Polls on wall-clock time rather than counting ticks, so the 3 second period does not
        // depend on the tick rate.
        long now = System.currentTimeMillis();
        if (now - lastRefreshCheckTime >= REFRESH_CHECK_INTERVAL_MS) {
            lastRefreshCheckTime = now;
            // Both fields are set in init; the guard covers a tick that arrives before init has
            // run.
            if (list != null && searchBox != null) {
                list.checkForChanges(searchBox.getValue());
            }
        }
    }

    /**
     * Works out which actions are allowed. A multi-selection disables restore and favorite, and a
     * favorite cannot be deleted alone. For example, one favorite selected leaves delete off with
     * the favorite tooltip; three Ctrl-picked files enable only delete, with a tooltip built from
     * the count 3.
     */
    private void updateButtonStatus() {
        BackupEntry selected = list.getSelected();
        boolean hasSelection = selected != null;
        boolean hasMulti = !multiSelected.isEmpty();
        boolean isFav = hasSelection && selected.favorite;

        restoreButton.active = hasSelection && !hasMulti;
        deleteButton.active = hasMulti || (hasSelection && !isFav);
        favoriteButton.active = hasSelection && !hasMulti;

        if (hasMulti) {
            deleteButton.setTooltip(Tooltip.create(Component.literal(
                    GuiLocalization.format("text.ar1backup.gui.delete_selected_tooltip", multiSelected.size()))));
        } else if (isFav) {
            deleteButton.setTooltip(Tooltip.create(Component.literal(GuiLocalization.get("text.ar1backup.gui.delete_fav_tooltip"))));
        } else {
            deleteButton.setTooltip(null);
        }
    }

    /**
     * Favorite status is stored only in the file name. "[Fav]" is 5 characters, so
     * "[Fav]World.zip" becomes "World.zip" and the reverse adds it back. If renameTo fails, for
     * example because the target name exists, the list is left untouched.
     */
    private void toggleFavorite(BackupEntry entry) {
        File file = entry.file;
        String name = file.getName();
        String newName = name.startsWith("[Fav]") ? name.substring(5) : "[Fav]" + name;
        File dest = new File(file.getParentFile(), newName);
        if (file.renameTo(dest)) {
            // The rename changes the file's identity and its sort position (favorites sort first),
            // so the list is rebuilt rather than patched.
            list.reloadBackups(searchBox.getValue());
            updateButtonStatus();
        }
    }

    /**
     * Builds the name shown in confirm dialogs, using the same stripping as BackupEntry.cleanName
     * plus § color codes and symbols for protected and favorite archives.
     */
    private String getBackupDisplayName(BackupEntry entry) {
        String fileName = entry.file.getName();
        String rawName = fileName.replace(".zip", "");
        String nameForParsing = rawName.replace("[Fav]", "");
        // The trailing date stamp is stripped first because it follows the kind suffix. For
        // example, "My_World_Manual" plus a stamp becomes "My_World_Manual", then "My World".
        String cleanName = nameForParsing.replaceAll("_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}$", "")
                .replaceAll("_(Manual|Auto|Exit|Restored)$", "")
                .replace('_', ' ')
                .trim();

        // Protected takes its cyan shield ahead of the gold star when both flags are set.
        if (entry.isProtected && entry.favorite) return "§3🛡 §6★ §r" + cleanName;
        if (entry.isProtected)                   return "§3🛡 §r" + cleanName;
        if (entry.favorite)                      return "§6★ §r" + cleanName;
        return cleanName;
    }

    private void confirmDelete(BackupEntry entry) {
        String displayName = getBackupDisplayName(entry);
        // The delete runs only from the confirm screen's callback; the callback then reloads,
        // refreshes the buttons and reopens this screen.
        minecraft.setScreenAndShow(new ConfirmDeleteBackupScreen(this, displayName, () -> {
            // A failed delete is swallowed; the reload that follows shows whatever is actually
            // left on disk.
            try { Files.deleteIfExists(entry.file.toPath()); } catch (IOException ex) { /* ignored */ }
            list.reloadBackups(searchBox.getValue());
            updateButtonStatus();
            minecraft.setScreenAndShow(this);
        }));
    }

    /**
     * Splits the multi-selection by the "[Fav]" name prefix: favorites are counted and never
     * deleted. If every picked file is a favorite, it returns without showing a dialog.
     */
    private void confirmDeleteMultiple() {
        List<File> toDelete = new ArrayList<>();
        int favSkipped = 0;
        for (File f : multiSelected) {
            if (f.getName().startsWith("[Fav]")) {
                favSkipped++;
            } else {
                toDelete.add(f);
            }
        }
        if (toDelete.isEmpty()) return;

        List<String> names = new ArrayList<>();
        for (File f : toDelete) {
            names.add(f.getName());
        }
        if (favSkipped > 0) {
            // The skipped-favorite count is added as one more line in the list of names the dialog
            // shows.
            names.add(GuiLocalization.format("text.ar1backup.gui.confirm_delete_multiple_skipped_fav", favSkipped));
        }
        minecraft.setScreenAndShow(new ConfirmDeleteMultipleScreen(this, names, () -> {
            for (File f : toDelete) {
                try { Files.deleteIfExists(f.toPath()); } catch (IOException ex) { /* ignored */ }
            }
            // The set is cleared only after the deletes, because the same Files are what toDelete
            // was built from.
            multiSelected.clear();
            list.reloadBackups(searchBox.getValue());
            updateButtonStatus();
            minecraft.setScreenAndShow(this);
        }));
    }

    /**
     * Restoring a protected archive needs a saved password, so a missing one is reported before
     * any confirmation is shown.
     */
    private void confirmRestore(BackupEntry entry) {
        String fileName = entry.file.getName();
        // Checks both the entry's cached encryption flag and PasswordManager's own view by file
        // name, because the background check may not have finished yet.
        if (entry.isProtected || PasswordManager.isArchiveProtected(fileName)) {
            String pwd = PasswordManager.findPasswordForArchive(fileName);
            if (pwd.isEmpty()) {
                showError(GuiLocalization.get("text.ar1backup.gui.error_password_missing"));
                return;
            }
        }
        String displayName = getBackupDisplayName(entry);
        minecraft.setScreenAndShow(new ConfirmRestoreScreen(this, displayName, () -> {
            Path gameDir = minecraft.gameDirectory.toPath();
            IntegratedServer server = minecraft.getSingleplayerServer();
            // Called before either restore path, while this screen is still the one open.
            BackupManager.prepareForRestore();
            // With a singleplayer world running, the restore cannot start at once. A waiter thread
            // polls every 200 ms, for up to 30 seconds, until minecraft.level is null, waits one
            // more second, then restores with the server reference. The client is meanwhile asked,
            // on its own thread, to clear the level while showing the progress screen.
            if (server != null) {
                RestoreProgressScreen ps = new RestoreProgressScreen(null, false, this, displayName, true);
                minecraft.setScreenAndShow(ps);
                new Thread(() -> {
                    // The 30 second cap means the restore still goes ahead if the level never
                    // clears.
                    long waitLimit = System.currentTimeMillis() + 30_000L;
                    while (System.currentTimeMillis() < waitLimit && minecraft.level != null) {
                        try { Thread.sleep(200L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                    }
                    try { Thread.sleep(1_000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                    BackupManager.restoreBackupClient(gameDir, fileName, null, true, server);
                }, "AR1Backup-Restore-Waiter").start();
                minecraft.execute(() -> minecraft.clearClientLevel(ps));
            } else {
                minecraft.setScreenAndShow(new RestoreProgressScreen(
                        () -> BackupManager.restoreBackupClient(gameDir, fileName, null, true, null),
                        false, this, displayName, false));
            }
        }));
    }

    /**
     * Bumps the load generation so no pending loader callback touches this closed screen. Then it
     * frees textures and chooses the next screen: a new SelectWorldScreen over a TitleScreen when
     * opened from world selection, the parent while a world and player are loaded, and otherwise
     * the title screen.
     */
    @Override
    public void onClose() {
        // Инвалидируем текущую загрузку, чтобы callbacks фоновых потоков
        // больше не применялись к закрытому экрану.
        currentLoadId.incrementAndGet();
        TelemetryConsentScreen.resetDismissed();
        cleanupBeforeClose();
        Screen next;
        if (parent instanceof SelectWorldScreen) {
            next = new SelectWorldScreen(new TitleScreen());
        } else if (minecraft.level != null && minecraft.player != null) {
            // A null parent while in-game falls back to the title screen rather than passing null
            // to setScreen.
            next = parent != null ? parent : new TitleScreen();
        } else {
            next = new TitleScreen();
        }
        minecraft.setScreen(next);
    }

    /**
     * Public, so other screens can release resources before replacing this one. Icon identifiers
     * are dropped along with their textures because they would point at closed textures.
     * blurInitialized is reset so the next init saves a fresh blur value.
     */
    public void cleanupBeforeClose() {
        for (DynamicTexture dyn : textureCache.values()) dyn.close();
        textureCache.clear();
        iconCache.clear();
        encryptedCache.clear();
        minecraft.options.menuBackgroundBlurriness().set(originalBlur);
        blurInitialized = false;
    }

    /**
     * ConfirmScreen is reused as a one-button message: both buttons carry the same label, and
     * either answer returns to this screen.
     */
    private void showError(String msg) {
        Component errText = Component.literal(msg);
        Component okBtn = Component.literal(GuiLocalization.get("text.ar1backup.gui.clear_button"));
        Component title = Component.literal(GuiLocalization.get("text.ar1backup.gui.error_title"));
        ConfirmScreen confirm = new ConfirmScreen(
                b -> minecraft.setScreen(this),
                title, errText, okBtn, okBtn);
        minecraft.setScreen(confirm);
    }

    /**
     * Creates the folder first so there is something to open. It then tries java.awt.Desktop and
     * falls back to the OS's own opener command chosen from os.name. Every failure is swallowed,
     * so a click may do nothing.
     */
    private static void openFolderInFileManager(Path folder) {
        try { Files.createDirectories(folder); } catch (IOException ignored) {}
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(folder.toFile());
                return;
            }
        } catch (Throwable ignored) {}
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("explorer", folder.toAbsolutePath().toString()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", folder.toAbsolutePath().toString()).start();
            } else {
                new ProcessBuilder("xdg-open", folder.toAbsolutePath().toString()).start();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Same two-step approach for URLs; null or blank input returns at once. On Windows, the
     * fallback hands the URL to rundll32's FileProtocolHandler.
     */
    private static void openUrlInBrowser(String url) {
        if (url == null || url.isBlank()) return;
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Throwable ignored) {}
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Equal top and bottom colors make the gradient a flat translucent backdrop over whatever
        // is behind.
        graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

        if (!compactLayout) {
            graphics.text(this.font, GuiLocalization.get("text.ar1backup.gui.info_line1"), 5, 12, ARGB.opaque(0xFFFFFF));
            graphics.text(this.font, GuiLocalization.get("text.ar1backup.gui.info_line2"), 5, 24, ARGB.opaque(0xAAAAAA));
            graphics.text(this.font, GuiLocalization.get("text.ar1backup.gui.info_line5"), 5, 36, ARGB.opaque(0xAAAAAA));

            String line3 = GuiLocalization.get("text.ar1backup.gui.info_line3");
            // Right-aligns the line with a 5 px margin: lx = width - 5 - text width.
            int lx = this.width - 5 - this.font.width(line3);
            graphics.text(this.font, line3, lx, 12, ARGB.opaque(0xAAAAAA));

            // The backup path is recomputed every frame; it is not cached from init.
            Path backupDir = BackupManager.getBackupDirectory(minecraft.gameDirectory.toPath());
            String currentPathText = GuiLocalization.format("text.ar1backup.gui.current_path", backupDir.toString());
            graphics.text(this.font, currentPathText, 5, 48, ARGB.opaque(0xFFFFFF));

            // Shows the path of the list's highlighted entry, not of the Ctrl-picked files.
            BackupEntry selectedEntry = list.getSelected();
            String selectedPathText;
            if (selectedEntry != null && selectedEntry.file != null) {
                selectedPathText = GuiLocalization.format(
                        "text.ar1backup.gui.selected_backup_path",
                        selectedEntry.file.getAbsolutePath());
            } else {
                selectedPathText = GuiLocalization.get("text.ar1backup.gui.selected_backup_path_none");
            }
            graphics.text(this.font, selectedPathText, 5, 60, ARGB.opaque(0xFFFFFF));

            graphics.centeredText(this.font, GuiLocalization.get("text.ar1backup.gui.ctrl_hint"), this.width / 2, this.height - 44, ARGB.opaque(0xFFFFFF));
            graphics.centeredText(this.font, GuiLocalization.get("text.ar1backup.gui.info_line4"), this.width / 2, this.height - 10, ARGB.opaque(0xFFFFFF));
        }

        // Список добавлен через addWidget, поэтому рисуется явно.
        list.extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font, this.title, this.width / 2, 10, ARGB.opaque(0xFFFFFF));
        // super draws the renderable widgets last, so the buttons sit above the list and text.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Modal info panel with a typed-out title, a word-wrapped message that scrolls by wheel,
     * scrollbar click or drag, and two link buttons whose URLs come from the localization keys.
     */
    static class BackupInfoPopupScreen extends Screen {

        /**
         * The whole title is revealed over this many milliseconds after init.
         */
        private static final long TITLE_ANIMATION_DURATION_MS = 250L;

        private final Screen parent;
        private int panelX, panelY, panelWidth, panelHeight;
        private long titleAnimationStart;
        private int scrollOffset = 0;
        private int maxVisibleLines = 0;
        private int textAreaTop, textAreaBottom;
        /**
         * Scrollbar geometry from the last render, read by the mouse handlers. cachedThumbY = -1
         * and cachedMaxScroll = 0 mean no scrollbar, so clicks pass through before the first
         * render or when the text fits.
         */
        private int cachedThumbY = -1, cachedThumbHeight = 0, cachedMaxScroll = 0, cachedTrackTop = 0, cachedTrackBottom = 0;
        private boolean draggingScrollbar = false;
        private int dragOffsetY = 0;

        BackupInfoPopupScreen(Screen parent) {
            super(Component.literal(GuiLocalization.get("text.ar1backup.gui.popup_title")));
            this.parent = parent;
        }

        @Override
        protected void init() {
            // The panel is half the screen wide and two-thirds high, centered; a 400x300 screen
            // gives a 200x200 panel at (100, 50).
            this.panelWidth = this.width / 2;
            this.panelHeight = this.height * 2 / 3;
            this.panelX = (this.width - this.panelWidth) / 2;
            this.panelY = (this.height - this.panelHeight) / 2;
            this.titleAnimationStart = System.currentTimeMillis();

            int headerH = 24, btnAreaH = 40;
            this.textAreaTop = panelY + headerH + 10;
            this.textAreaBottom = panelY + panelHeight - btnAreaH;
            // The text area is panelHeight minus 24 (header), 10 (gap) and 40 (buttons). For a 200
            // px panel with a line step of lineHeight + 2 = 11, that is 126 / 11 = 11 lines, and
            // it is never below 1.
            this.maxVisibleLines = Math.max(1, (textAreaBottom - textAreaTop) / (font.lineHeight + 2));
            this.scrollOffset = 0;

            addRenderableWidget(Button.builder(Component.literal("§c☒"), b -> onClose())
                    .bounds(panelX + panelWidth - 24, panelY + 2, 20, 20).build());

            int btnY = panelY + panelHeight - 30;
            int linkW = 60, buttonGap = 50, groupW = linkW * 2 + buttonGap;
            // The two 60 px link buttons and the 50 px gap form a 170 px group centered under the
            // panel.
            int sx = panelX + panelWidth /2 - groupW /2, discordX = sx + linkW + buttonGap;

            Component tgTxt = Component.literal(GuiLocalization.get("text.ar1backup.gui.telegram_button"));
            Component discordTxt = Component.literal(GuiLocalization.get("text.ar1backup.gui.discord_button"));

            addRenderableWidget(Button.builder(tgTxt, b -> openLink("text.ar1backup.gui.telegram_url"))
                    .bounds(sx, btnY, linkW, 20).build());
            addRenderableWidget(Button.builder(discordTxt, b -> openLink("text.ar1backup.gui.discord_url"))
                    .bounds(discordX, btnY, linkW, 20).build());
        }

        /**
         * The localized string under the key is the URL passed to the browser helper.
         */
        private void openLink(String key) { BackupListScreen.openUrlInBrowser(GuiLocalization.get(key)); }

        // Обработка прокрутки мышью
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Consumes wheel events over the text area only. Each notch moves two lines; the lower
            // bound is clamped here, while the upper bound is clamped against maxScroll in render.
            if (mouseX >= panelX && mouseX <= panelX + panelWidth &&
                    mouseY >= textAreaTop && mouseY <= textAreaBottom) {
                scrollOffset -= (int) scrollY * 2;
                if (scrollOffset < 0) scrollOffset = 0;
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        // Логика нажатия на скроллбар
        @Override
        public boolean mouseClicked(@NonNull MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = event.button();

            // Clicks count only in the 4 px track at the panel's right edge, and only while a
            // scrollbar is shown. A hit on the thumb starts a drag that keeps the grab offset. A
            // hit elsewhere on the track jumps so the thumb centers on the mouse, then starts
            // dragging.
            if (button == 0 && cachedMaxScroll > 0 && cachedThumbY >= 0) {
                int trackX = panelX + panelWidth - 8;
                int trackRight = trackX + 4;
                if (mouseX >= trackX && mouseX <= trackRight) {
                    if (mouseY >= cachedThumbY && mouseY <= cachedThumbY + cachedThumbHeight) {
                        draggingScrollbar = true;
                        dragOffsetY = (int) mouseY - cachedThumbY;
                        return true;
                    }
                    if (mouseY >= cachedTrackTop && mouseY <= cachedTrackBottom) {
                        int visibleTrack = cachedTrackBottom - cachedTrackTop;
                        // Example: track 100 to 200, thumb 20, maxScroll 10, click at y = 150.
                        // targetY is 140, the scrollable track is 80, the ratio is 40 / 80 = 0.5,
                        // scrollOffset becomes 5 and dragOffsetY becomes 10.
                        int targetY = (int) mouseY - cachedThumbHeight / 2;
                        targetY = Math.clamp(targetY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
                        int scrollableTrackHeight = visibleTrack - cachedThumbHeight;

                        if (scrollableTrackHeight > 0) {
                            float ratio = (float) (targetY - cachedTrackTop) / scrollableTrackHeight;
                            scrollOffset = (int) (ratio * cachedMaxScroll);
                            scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
                        }
                        draggingScrollbar = true;
                        dragOffsetY = (int) mouseY - targetY;
                        return true;
                    }
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        // Логика тащения скроллбара
        @Override
        public boolean mouseDragged(@NonNull MouseButtonEvent event, double offsetX, double offsetY) {
            double mouseY = event.y();
            int button = event.button();
            // Maps the thumb's top, mouse minus grab offset and clamped to the track, linearly
            // onto 0..cachedMaxScroll, the same way as the track click.
            if (button == 0 && draggingScrollbar && cachedMaxScroll > 0) {
                int visibleTrack = cachedTrackBottom - cachedTrackTop;
                int scrollableTrackHeight = visibleTrack - cachedThumbHeight;
                // A thumb as tall as the track has no room to move, so the event is swallowed
                // without dividing by zero.
                if (scrollableTrackHeight <= 0) return true;
                int newThumbY = (int) mouseY - dragOffsetY;
                newThumbY = Math.clamp(newThumbY, cachedTrackTop, cachedTrackBottom - cachedThumbHeight);
                float ratio = (float) (newThumbY - cachedTrackTop) / scrollableTrackHeight;
                scrollOffset = (int) (ratio * cachedMaxScroll);
                scrollOffset = Math.clamp(scrollOffset, 0, cachedMaxScroll);
                return true;
            }
            return super.mouseDragged(event, offsetX, offsetY);
        }

        @Override
        public boolean mouseReleased(@NonNull MouseButtonEvent event) {
            int button = event.button();
            // Ends the drag on left release wherever the mouse is; otherwise the event goes to the
            // default handling.
            if (button == 0 && draggingScrollbar) {
                draggingScrollbar = false;
                return true;
            }
            return super.mouseReleased(event);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            graphics.fillGradient(0, 0, this.width, this.height, 0x80101010, 0x80101010);

            int headerH = 24;
            // Puts an alpha of 100 in the top byte over a grey RGB; the body below uses alpha 180.
            int frostHeader = (100 << 24) | 0xC0C0C0;
            graphics.fill(panelX, this.panelY, panelX + panelWidth, this.panelY + headerH, frostHeader);

            int frostBg = (180 << 24) | 0x101010;
            graphics.fill(panelX, this.panelY + headerH, panelX + panelWidth, this.panelY + panelHeight, frostBg);

            graphics.fill(panelX, this.panelY + headerH - 1, panelX + panelWidth, this.panelY + headerH, 0xFF606060);
            graphics.outline(panelX, this.panelY, panelWidth, panelHeight, 0xFF808080);

            Component animTitle = getAnimatedTitle();
            graphics.centeredText(font, animTitle, panelX + panelWidth / 2, this.panelY + (headerH - font.lineHeight) / 2 + 3, ARGB.opaque(0xFFFFFF));

            String msg = GuiLocalization.get("text.ar1backup.gui.popup_message");
            Component msgComp = Component.literal(msg);
            int pad = 10, textX = panelX + pad, textW = panelWidth - pad * 2;
            int lineH = font.lineHeight + 2;

            // The message is re-wrapped every frame at the padded width, so scroll limits follow
            // any change to the text or panel size.
            List<FormattedCharSequence> lines = font.split(msgComp, textW);
            int totalLines = lines.size();
            int maxScroll = Math.max(0, totalLines - maxVisibleLines);
            // Clamps scroll offsets left too high by the wheel handler or by a shorter message.
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;

            int startLine = scrollOffset;
            int endLine = Math.min(startLine + maxVisibleLines, totalLines);

            // Рендерим только видимые строки.
            int y = textAreaTop;
            for (int i = startLine; i < endLine; i++) {
                graphics.text(font, lines.get(i), textX, y, ARGB.opaque(0xFFFFFF));
                y += lineH;
            }

            if (maxScroll > 0) {
                int trackX = panelX + panelWidth - 8;
                int trackTop = textAreaTop, trackBottom = textAreaBottom;
                int trackH = trackBottom - trackTop;

                // The thumb size is proportional to the visible fraction, with a minimum of 20 px.
                // For trackH 126, 11 visible and 33 total lines, it is 42 px, and at scrollOffset
                // 11 of 22 its top is 84 * 11 / 22 = 42 px down the track.
                int thumbH = Math.max(20, (trackH * maxVisibleLines) / totalLines);
                int thumbY = trackTop + ((trackH - thumbH) * scrollOffset) / maxScroll;

                // Cached here because the mouse handlers have no other access to the geometry
                // computed during render.
                cachedThumbY = thumbY; cachedThumbHeight = thumbH; cachedMaxScroll = maxScroll;
                cachedTrackTop = trackTop; cachedTrackBottom = trackBottom;

                graphics.fill(trackX, trackTop, trackX + 4, trackBottom, ARGB.opaque(0x404040));
                graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, ARGB.opaque(0xA0A0A0));
            } else {
                cachedMaxScroll = 0; cachedThumbY = -1;
            }

            super.extractRenderState(graphics, mouseX, mouseY, delta);
        }

        /**
         * Reveals visible characters linearly in time. For a 10-character title, 100 ms after init
         * gives 100 * 10 / 250 = 4 characters; from 250 ms on, the whole title shows.
         */
        private Component getAnimatedTitle() {
            String origTitle = title.getString();
            int totalVisible = countVisibleChars(origTitle);
            long elapsed = System.currentTimeMillis() - titleAnimationStart;
            int visibleCount = (int) (elapsed * totalVisible / TITLE_ANIMATION_DURATION_MS);

            if (visibleCount >= totalVisible) {
                visibleCount = totalVisible;
            }
            String sub = getVisibleSubstring(origTitle, visibleCount);
            return Component.literal(sub);
        }

        /**
         * A § and the character after it form one formatting code and count as zero visible
         * characters; a lone trailing § counts as one.
         */
        private int countVisibleChars(String s) {
            int cnt = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '§' && i + 1 < s.length()) { i++; }
                else { cnt++; }
            }
            return cnt;
        }

        /**
         * Copies formatting codes without counting them and stops at the first visible character
         * past the limit, so colors ahead of the cut still apply to the shown part.
         */
        private String getVisibleSubstring(String s, int visible) {
            StringBuilder sb = new StringBuilder(); int vis = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '§' && i + 1 < s.length()) { sb.append(c).append(s.charAt(i+1)); i++; }
                else { if (vis >= visible) break; sb.append(c); vis++; }
            }
            return sb.toString();
        }

        @Override
        public void onClose() { minecraft.setScreenAndShow(parent); }

        @Override
        public boolean shouldCloseOnEsc() { return true; }
    }

    /**
     * Selectable list of BackupEntry rows. Directory scanning and the change-detection snapshot
     * are done here on the calling thread, while encryption and icon metadata are filled in
     * afterwards by loadMetadataAsync.
     */
    class BackupList extends ObjectSelectionList<BackupEntry> {

        /**
         * Files from the last load, in display order; checkForChanges compares rescans against it.
         * It is volatile because it is replaced wholesale on each load.
         */
        private volatile List<File> lastKnownFiles = List.of();
        // Modification time and length of each file in lastKnownFiles, read when it was taken.
        private volatile List<String> lastKnownStamps = List.of();

        BackupList(Minecraft mc, int height, int y) {
            // The 36 px row height leaves room for the 32 px icon drawn in each entry.
            super(mc, BackupListScreen.this.width, height, y, 36);
        }

        /**
         * Full refresh used after user actions: it resets scroll and clears the multi-selection.
         */
        void reloadBackups(String filter) {
            loadBackupsAsync(filter, true, true);
        }

        /**
         * Despite the name, the scan and the entry rebuild happen synchronously; only the metadata
         * is background work. Bumping currentLoadId first makes every callback from earlier loads
         * a no-op. The highlighted entry is carried over by File equality.
         */
        void loadBackupsAsync(String filter, boolean resetScroll, boolean clearMultiSel) {
            long loadId = currentLoadId.incrementAndGet();
            String safeFilter = filter == null ? "" : filter;

            List<File> found = scanBackupFiles(safeFilter);

            // The snapshot is taken from the same scan that builds the entries, so checkForChanges
            // compares against exactly what is shown.
            lastKnownFiles = List.copyOf(found);
            lastKnownStamps = found.stream().map(BackupList::stamp).toList();

            BackupEntry prevSelected = getSelected();
            File prevSelectedFile = prevSelected != null ? prevSelected.file : null;

            if (clearMultiSel) {
                multiSelected.clear();
            }

            // New entries read both caches in their constructors, so icons and encryption flags
            // already known appear without waiting for the loader.
            clearEntries();
            for (File f : found) {
                addEntry(new BackupEntry(f));
            }

            if (prevSelectedFile != null) {
                for (BackupEntry e : children()) {
                    if (e.file.equals(prevSelectedFile)) {
                        setSelected(e);
                        break;
                    }
                }
            }

            if (resetScroll) {
                setScrollAmount(0.0);
            }

            // No loader thread is started for an empty result.
            if (!found.isEmpty()) {
                loadMetadataAsync(found, loadId);
            }
        }

        /**
         * Called from tick. An unchanged rescan returns early. Otherwise, files that vanished are
         * pruned from the multi-selection, and the list is rebuilt keeping scroll and remaining
         * picks, so an outside change does not disturb the user.
         */
        void checkForChanges(String filter) {
            String safeFilter = filter == null ? "" : filter;
            List<File> current = scanBackupFiles(safeFilter);
            if (filesEqual(lastKnownFiles, current)) return;

            Set<File> currentSet = new HashSet<>(current);
            multiSelected.removeIf(f -> !currentSet.contains(f));

            loadBackupsAsync(safeFilter, false, false);
            updateButtonStatus();
        }

        /**
         * Matches the filter as a case-insensitive substring of the file name; an empty filter
         * matches everything. Favorites sort first, and each group is ordered newest-first by
         * lastModified, so a fresh favorite tops the list.
         */
        private List<File> scanBackupFiles(String filter) {
            List<Path> allBackups = BackupManager.getAllBackupFiles(minecraft.gameDirectory.toPath());
            String lowerFilter = filter == null ? "" : filter.toLowerCase();
            List<File> found = new ArrayList<>();
            for (Path p : allBackups) {
                if (p.getFileName().toString().toLowerCase().contains(lowerFilter)) {
                    found.add(p.toFile());
                }
            }
            found.sort((f1, f2) -> {
                boolean fav1 = f1.getName().startsWith("[Fav]");
                boolean fav2 = f2.getName().startsWith("[Fav]");
                if (fav1 != fav2) return fav1 ? -1 : 1;
                return Long.compare(f2.lastModified(), f1.lastModified());
            });
            return found;
        }

        /**
         * The comparison is order-sensitive, and it checks path, and modification time and length
         * against those read for the snapshot. Any rename, replacement or size change triggers a
         * reload.
         */
        private boolean filesEqual(List<File> a, List<File> b) {
            // lastKnownStamps is read by index alongside a, so this comparison is only meaningful
            // when a is lastKnownFiles.
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) {
                File fa = a.get(i), fb = b.get(i);
                if (!fa.equals(fb)) return false;
                if (!lastKnownStamps.get(i).equals(stamp(fb))) return false;
            }
            return true;
        }

        // The snapshot and the comparison read a file's state the same way.
        private static String stamp(File f) {
            return f.lastModified() + "/" + f.length();
        }

        // Сначала проверяем encryptedCache, затем iconCache.
        private void loadMetadataAsync(List<File> files, long loadId) {
            Thread t = new Thread(() -> {
                for (File f : files) {
                    if (loadId != currentLoadId.get()) return;

                    String filePath = f.getAbsolutePath();

                    // Проверка шифрования — сначала в кэше
                    Boolean cachedEncrypted = encryptedCache.get(filePath);
                    if (cachedEncrypted != null) {
                        // Применяем известный результат без повторного чтения файла
                        Minecraft.getInstance().execute(() -> {
                            if (loadId != currentLoadId.get()) return;
                            BackupEntry entry = findEntryByFile(f);
                            if (entry != null) entry.setEncrypted(cachedEncrypted);
                        });
                    } else {
                        // The zip is opened on this background thread, and the result is cached
                        // before posting, so later rebuilds skip the read.
                        boolean encrypted = BackupEntry.checkEncrypted(f);
                        encryptedCache.put(filePath, encrypted);
                        Minecraft.getInstance().execute(() -> {
                            if (loadId != currentLoadId.get()) return;
                            BackupEntry entry = findEntryByFile(f);
                            if (entry != null) entry.setEncrypted(encrypted);
                        });
                    }

                    // Иконка загружается только если ещё не кэширована
                    if (iconCache.containsKey(filePath)) continue;

                    if (loadId != currentLoadId.get()) return;
                    NativeImage img = BackupEntry.loadIconNativeImage(f);
                    if (img == null) continue;
                    // Checked again after decoding, because a new load may have started while the
                    // image was read.
                    if (loadId != currentLoadId.get()) { img.close(); return; }

                    Minecraft.getInstance().execute(() -> {
                        if (loadId != currentLoadId.get()) {
                            img.close();
                            return;
                        }
                        BackupEntry entry = findEntryByFile(f);
                        // The entry can be gone if the list was rebuilt under the same generation;
                        // the image is then closed rather than registered.
                        if (entry != null) {
                            entry.registerIcon(img);
                        } else {
                            img.close();
                        }
                    });
                }
            }, "AR1Backup-IconLoader");
            // Daemon, so a slow scan of large archives cannot keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Linear search by File equality; it returns null when no current row holds that file.
         */
        private BackupEntry findEntryByFile(File f) {
            for (BackupEntry e : children()) {
                if (e.file.equals(f)) return e;
            }
            return null;
        }

        @Override
        public int getRowWidth() { return 300; }
    }

    /**
     * One row per archive. The favorite flag, display name, date and size are parsed from the file
     * name and attributes when it is built; the encryption flag and icon may be updated later by
     * the loader.
     */
    class BackupEntry extends ObjectSelectionList.Entry<BackupEntry> {

        final File file;
        final boolean favorite;
        private final String cleanName;
        private boolean isProtected;
        private String line1;
        private final Component line2;
        /**
         * Color for the date and size line; the text drawn by extractContent uses fixed white for
         * line1.
         */
        private final int color;
        private Identifier icon;

        BackupEntry(File file) {
            this.file = file;
            // replace removes every ".zip" in the name, not only the extension.
            String rawName = file.getName().replace(".zip", "");
            this.favorite = rawName.startsWith("[Fav]");
            String nameForParsing = rawName.replace("[Fav]", "");

            // Иконка берётся из кэша если уже загружена
            Identifier cachedIcon = iconCache.get(file.getAbsolutePath());
            // Uses the shared cache so rebuilt rows show an already registered icon at once.
            this.icon = cachedIcon != null ? cachedIcon : DEFAULT_ICON;

            String datePart;
            String timePart;
            // A date stamp in the name is preferred; otherwise the file's modification time is
            // formatted in the same day.month.year and 24-hour layout, so both branches split
            // identically.
            String archiveDate = extractDateFromArchiveName(nameForParsing);
            if (archiveDate != null) {
                String[] dateTimeParts = archiveDate.split(" ");
                datePart = dateTimeParts.length > 0 ? dateTimeParts[0] : "";
                timePart = dateTimeParts.length > 1 ? dateTimeParts[1] : "";
            } else {
                Date mod = new Date(file.lastModified());
                String full = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(mod);
                String[] dateTimeParts = full.split(" ");
                datePart = dateTimeParts.length > 0 ? dateTimeParts[0] : "";
                timePart = dateTimeParts.length > 1 ? dateTimeParts[1] : "";
            }
            // Each missing time field falls back to "00", so a malformed time still renders three
            // colored parts.
            String[] timeParts = timePart.split(":");
            String hours = timeParts.length > 0 ? timeParts[0] : "00";
            String mins  = timeParts.length > 1 ? timeParts[1] : "00";
            String secs  = timeParts.length > 2 ? timeParts[2] : "00";

            MutableComponent time = Component.literal(hours).withColor(0xFFB56A6A)
                    .append(Component.literal(":").withColor(ARGB.opaque(0xFFFFFF)))
                    .append(Component.literal(mins).withColor(0xFFB5B06A))
                    .append(Component.literal(":").withColor(ARGB.opaque(0xFFFFFF)))
                    .append(Component.literal(secs).withColor(0xFF6AB58A));

            // The size is read from disk when the row is built; a file changing later is picked up
            // by checkForChanges' length stamp.
            String sizeStr = formatSize(file.length());
            this.line2 = Component.literal(GuiLocalization.get("text.ar1backup.gui.creation_date_prefix"))
                    .append(Component.literal(datePart).withColor(ARGB.opaque(0xFFFFFF)))
                    .append(Component.literal(" "))
                    .append(time)
                    .append(Component.literal(GuiLocalization.format("text.ar1backup.gui.backup_size", sizeStr)));

            // Same stripping order as getBackupDisplayName: the date stamp first, then the kind
            // suffix, then underscores become spaces.
            this.cleanName = nameForParsing
                    .replaceAll("_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}$", "")
                    .replaceAll("_(Manual|Auto|Exit|Restored)$", "")
                    .replace('_', ' ').trim();

            // Шифрование берётся из кэша если уже проверено
            Boolean cachedEncrypted = encryptedCache.get(file.getAbsolutePath());
            // False until the background check has run for this path; setEncrypted updates it
            // later.
            this.isProtected = cachedEncrypted != null && cachedEncrypted;

            rebuildLine1();
            this.color = ARGB.opaque(0xAAAAAA);
        }

        /**
         * The favorite star gets gold color codes and a reset; the protected icon follows, and
         * then the name.
         */
        private void rebuildLine1() {
            String favIcon = GuiLocalization.get("text.ar1backup.gui.favorite_icon");
            String prefix = "";
            if (favorite) prefix += "§6" + favIcon + "§r ";
            if (isProtected) prefix += GuiLocalization.get("text.ar1backup.gui.protected_icon");
            this.line1 = prefix + cleanName;
        }

        // Перестраивает строку только если состояние изменилось
        void setEncrypted(boolean encrypted) {
            if (this.isProtected == encrypted) return;
            this.isProtected = encrypted;
            rebuildLine1();
        }

        /**
         * Must run on the client thread, where the loader posts it. The texture id uses the
         * unsigned hash of the file name, and both caches are keyed by absolute path. If
         * registration throws, the image is closed here, because no texture took ownership of it.
         */
        void registerIcon(NativeImage img) {
            try {
                DynamicTexture dyn = new DynamicTexture(() -> "backup_icon", img);
                Identifier dynId = Identifier.withDefaultNamespace("backup_icon/" + Integer.toUnsignedString(file.getName().hashCode()));
                Minecraft.getInstance().getTextureManager().register(dynId, dyn);
                this.icon = dynId;
                iconCache.put(file.getAbsolutePath(), dynId);
                textureCache.put(file.getAbsolutePath(), dyn);
            } catch (Exception e) {
                ModLogger.error("backup.log.error.icon_load_failed", file.getName(), e);
                try {
                    img.close();
                } catch (Exception ignored) {}
            }
        }

        /**
         * Uses zip4j only to read the encryption flag; any failure to open or read the archive
         * counts as not encrypted.
         */
        static boolean checkEncrypted(File file) {
            try {
                ZipFile z = new ZipFile(file);
                try {
                    return z.isEncrypted();
                } finally {
                    z.close();
                }
            } catch (Exception e) { return false; }
        }

        /**
         * First reads icon.png with java.util.zip. Only if that throws does it fall back to zip4j,
         * which can apply a saved password for encrypted archives. A readable archive with no icon
         * returns null without trying zip4j. Any failure in the fallback also returns null.
         */
        static NativeImage loadIconNativeImage(File file) {
            try {
                try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(file)) {
                    ZipEntry e = findIconEntryStatic(z);
                    if (e == null) return null;
                    try (InputStream is = z.getInputStream(e)) {
                        return NativeImage.read(is);
                    }
                }
            } catch (Exception e) {
                try {
                    ZipFile zf = new ZipFile(file);
                    try {
                        if (zf.isEncrypted()) {
                            String pwd = PasswordManager.findPasswordForArchive(file.getName());
                            // Without a saved password an encrypted icon cannot be read, so the
                            // row keeps the default icon.
                            if (pwd == null || pwd.isEmpty()) return null;
                            zf.setPassword(pwd.toCharArray());
                        }
                        var hdr = findIconHeaderZip4jStatic(zf);
                        if (hdr == null) return null;
                        try (InputStream is = zf.getInputStream(hdr)) {
                            return NativeImage.read(is);
                        }
                    } finally {
                        zf.close();
                    }
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        /**
         * Prefers icon.png at the archive root; otherwise returns the first non-directory entry
         * ending in "/icon.png", in archive order.
         */
        private static ZipEntry findIconEntryStatic(java.util.zip.ZipFile z) {
            ZipEntry e = z.getEntry("icon.png");
            if (e != null) return e;
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                ZipEntry x = en.nextElement();
                if (!x.isDirectory() && x.getName().endsWith("/icon.png")) return x;
            }
            return null;
        }

        /**
         * The zip4j version of the same lookup. Each step swallows its own exceptions, so a failed
         * direct lookup still falls through to the scan.
         */
        private static FileHeader findIconHeaderZip4jStatic(ZipFile z) {
            try {
                FileHeader h = z.getFileHeader("icon.png");
                if (h != null) return h;
            } catch (Exception ignored) {}
            try {
                for (var h : z.getFileHeaders()) {
                    if (!h.isDirectory() && h.getFileName().endsWith("/icon.png")) return h;
                }
            } catch (Exception ignored) {}
            return null;
        }

        /**
         * Binary units. 1,572,864 bytes gives "1.5" MB, 500,000 bytes gives 488 KB by integer
         * division, and anything under 1024 bytes shows as 0 KB.
         */
        private String formatSize(long bytes) {
            if (bytes >= 1024L * 1024 * 1024)
                return String.format("%.2f %s", bytes / (1024.0 * 1024 * 1024), GuiLocalization.get("text.ar1backup.gui.size_gb"));
            if (bytes >= 1024L * 1024)
                return String.format("%.1f %s", bytes / (1024.0 * 1024), GuiLocalization.get("text.ar1backup.gui.size_mb"));
            return String.format("%d %s", bytes / 1024, GuiLocalization.get("text.ar1backup.gui.size_kb"));
        }

        /**
         * Matches only a stamp of six two/two/four/two/two/two digit groups at the end of the
         * name. It rewrites the groups in their original order with dots and colons, which the
         * constructor then splits on the space.
         */
        private String extractDateFromArchiveName(String name) {
            Pattern p = Pattern.compile("_(\\d{2})-(\\d{2})-(\\d{4})_(\\d{2})-(\\d{2})-(\\d{2})$");
            Matcher m = p.matcher(name);
            if (m.find()) {
                String d = m.group(1), mo = m.group(2), y = m.group(3);
                String h = m.group(4), mi = m.group(5), s = m.group(6);
                return d + "." + mo + "." + y + " " + h + ":" + mi + ":" + s;
            }
            return null;
        }

        /**
         * Draws a faint static outline and, during the first 1400 ms of each 4000 ms cycle, a
         * bright band sweeping across it. Each edge pixel gets a diagonal coordinate (top px,
         * bottom px - (h - 1), left -py, right (w - 1) - py), so the band crosses corners as a
         * slant. The band center runs from -h - HEAD_LEN to w + HEAD_LEN, starting and ending
         * fully off the row; for h = 36, HEAD_LEN is 64.8.
         */
        private void drawFavoriteAnimatedBorder(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
            graphics.outline(x, y, w, h, 0x80FFE040);

            final long TRAVEL_MS  = 1400L;
            final long PAUSE_MS   = 2600L;
            final float HEAD_LEN  = h * 1.8f;
            long now   = System.currentTimeMillis();
            long total = TRAVEL_MS + PAUSE_MS;
            long phase = now % total;
            if (phase >= TRAVEL_MS) return;

            float t      = (float) phase / TRAVEL_MS;
            float first  = -h - HEAD_LEN;
            float last   = w + HEAD_LEN;
            float center = first + t * (last - first);

            for (int px = 0; px < w; px++)
                shinePixel(graphics, x + px, y, px, center, HEAD_LEN);

            for (int px = 0; px < w; px++)
                shinePixel(graphics, x + px, y + h - 1, px - (h - 1), center, HEAD_LEN);

            for (int py = 1; py < h - 1; py++)
                shinePixel(graphics, x, y + py, -py, center, HEAD_LEN);

            for (int py = 1; py < h - 1; py++)
                shinePixel(graphics, x + w - 1, y + py, (w - 1) - py, center, HEAD_LEN);
        }

        /**
         * The brightness falls off quadratically from the band center: alpha 200 at the center,
         * and at half the decay distance lin = 0.5 gives 50. Pixels below alpha 10 are skipped to
         * save fill calls.
         */
        private void shinePixel(GuiGraphicsExtractor graphics, int sx, int sy, float d, float center, float decay) {
            float dist = Math.abs(d - center);
            if (dist >= decay) return;
            float lin   = 1.0f - dist / decay;
            int   alpha = (int) (lin * lin * 200.0f);
            if (alpha < 10) return;
            graphics.fill(sx, sy, sx + 1, sy + 1, ARGB.color(alpha, 0xFF, 0xFF, 0xFF));
        }

        @Override
        public void extractContent(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            int y = getContentY();
            int x = getContentX();
            int rowW = getContentWidth();
            int rowH = getContentHeight();

            // "Selected" here means picked with Ctrl-click, not the list's highlighted entry; it
            // overrides the favorite and protected styling.
            boolean isSelected = multiSelected.contains(file);

            int fillColor, borderColor;
            if (isSelected) {
                fillColor   = 0x1AFF3030;
                borderColor = 0x80FF3030;
            } else if (favorite) {
                fillColor   = 0x1AFFFF00;
                borderColor = 0x60FFE040;
            } else if (isProtected) {
                fillColor   = 0x1A00A2A2;
                borderColor = 0x6000D8D8;
            } else {
                fillColor   = 0x2A808080;
                borderColor = 0x60B0B0B0;
            }

            graphics.fill(x, y, x + rowW, y + rowH, fillColor);
            // Favorites get the animated border only when they are not multi-selected; a selected
            // favorite uses the red border.
            if (favorite && !isSelected) {
                drawFavoriteAnimatedBorder(graphics, x, y, rowW, rowH);
            } else {
                graphics.outline(x, y, rowW, rowH, borderColor);
            }

            Identifier drawIcon = icon != null ? icon : DEFAULT_ICON;
            // The icon is drawn at 32x32 at the row origin, and the 1 px frame below is drawn over
            // its outer edge.
            graphics.blit(RenderPipelines.GUI_TEXTURED, drawIcon, x, y, 0.0F, 0.0F, 32, 32, 32, 32);

            int iconBorderColor;
            if (isSelected) iconBorderColor = 0x80FF3030;
            else if (favorite) iconBorderColor = 0x80FFE040;
            else if (isProtected) iconBorderColor = 0x8000D8D8;
            else iconBorderColor = 0x80808080;

            graphics.fill(x, y, x + 32, y + 1, iconBorderColor);
            graphics.fill(x, y + 31, x + 32, y + 32, iconBorderColor);
            graphics.fill(x, y + 1, x + 1, y + 31, iconBorderColor);
            graphics.fill(x + 31, y + 1, x + 32, y + 31, iconBorderColor);

            // Both text lines start at x + 35, just past the 32 px icon.
            graphics.text(Minecraft.getInstance().font, line1, x + 35, y + 4, ARGB.opaque(0xFFFFFF));
            graphics.text(Minecraft.getInstance().font, line2, x + 35, y + 20, color);
        }

        /**
         * Ctrl-click toggles this file in the multi-selection without changing the highlighted
         * entry. A plain click clears all picks and highlights this row. Either way the buttons
         * are refreshed and the click is consumed.
         */
        @Override
        public boolean mouseClicked(@NonNull MouseButtonEvent event, boolean doubleClick) {
            if (this.file == null) return false;
            if (Minecraft.getInstance().hasControlDown()) {
                if (multiSelected.contains(this.file)) {
                    multiSelected.remove(this.file);
                } else {
                    multiSelected.add(this.file);
                }
            } else {
                multiSelected.clear();
                BackupListScreen.this.list.setSelected(this);
            }
            updateButtonStatus();
            return true;
        }

        @Override
        public @NonNull Component getNarration() {
            // Narrates line1, so the favorite and protected prefixes are included with the name.
            return Component.literal(line1);
        }
    }
}
