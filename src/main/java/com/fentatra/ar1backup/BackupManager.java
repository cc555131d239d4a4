/*
 * Creates, lists, prunes, deletes and restores zip backups of a Minecraft world, and reports
 * progress to players through titles or the action bar. startBackup hands the real work to a
 * daemon worker thread. That thread asks the server thread to save, walks the world folder, writes
 * a plain or AES-encrypted archive and then runs cleanupOldBackups. doRestore extracts an archive
 * into a new or replaced world folder on its own thread and releases waiters through two
 * CompletableFutures. The static flags isBackupRunning and isRestoreRunning keep the two jobs
 * apart, while a single-thread scheduler runs progress ticks, delayed title clearing and the
 * four-second window of the delete confirmation commands.
 */
package com.fentatra.ar1backup;

import com.fentatra.ar1backup.config.ModConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.shedaniel.autoconfig.AutoConfig;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.NonNull;

/**
 * All state is static, so a JVM has one backup slot and one restore slot, each claimed by
 * compareAndSet on its running flag. Worker threads publish themselves through the thread fields
 * so resetBackup, cancelCurrentOperations and shutdown can interrupt them.
 */
public class BackupManager {

    /**
     * The pending delete request is guarded by pendingLock. The action is "last", "all" or null,
     * and the timestamp in epoch milliseconds lets confirmDelete refuse a confirmation that
     * arrives more than 4000 ms after the request.
     */
    private static String pendingDeleteAction = null;
    private static MinecraftServer pendingServer = null;
    private static long pendingTimestamp = 0;

    /**
     * Lets the "done" progress message and its delayed title clear happen once per backup.
     * startBackup and the worker's finally block reset it to false, and resetBackup sets it to
     * true so a cancelled backup never reports completion.
     */
    private static final AtomicBoolean doneMessageSent = new AtomicBoolean(false);

    /**
     * The worker sets this itself as the first step of its run and clears it in its finally block.
     * A reader can therefore see null for a short time after startBackup returns, even though the
     * backup flag is already taken.
     */
    private static volatile Thread currentBackupThread = null;
    /**
     * Assigned by doRestore before the thread starts and cleared by the restore's finally block.
     * It is public and non-final, and cancelCurrentOperations and prepareForRestore also reset it.
     */
    @SuppressWarnings("FieldMayBeFinal")
    public static volatile Thread currentRestoreThread = null;
    /**
     * Path of the archive being written. It is set before the file is created, so every
     * cancellation path (finally, resetBackup) can delete a partial archive. While it is null, no
     * archive has been started.
     */
    private static volatile Path currentBackupPath = null;

    /**
     * Shared stop signal for the backup. The worker checks it before each file and after packing,
     * and the 50 ms tick task skips its work while it is false, so clearing it from another thread
     * ends the packing loop after the current file.
     */
    private static final AtomicBoolean progressRunning = new AtomicBoolean(false);
    /**
     * Restore counterpart of doneMessageSent. sendRestoreProgress flips it once to send the
     * completion title, and the restore resets it before extraction and again on an I/O error.
     */
    public static final AtomicBoolean restoreDoneMessageSent = new AtomicBoolean(false);

    // РЕСТАВРАЦИЯ
    public static final AtomicBoolean isRestoreRunning = new AtomicBoolean(false);
    /**
     * While true, the restore thread first waits for onServerStopped, and cancelCurrentOperations
     * neither interrupts the restore nor clears its running flag.
     */
    private static volatile boolean disconnectForRestore = false;

    /**
     * Written by the restore thread before it completes the restore futures, so code that waits on
     * getRestoreFuture can read the outcome here. The error message is null after a clean run and
     * holds a translatable or literal component after a refusal or failure.
     */
    public static volatile boolean lastRestoreSuccess = false;
    public static volatile Component lastRestoreErrorMessage = null;

    public static Component getLastRestoreErrorMessage() {
        return lastRestoreErrorMessage;
    }

    /**
     * Raw counters for getRestorePercent. The total is the number of non-directory entries, and
     * the processed count rises once per extracted file, in the loop and again from the tick
     * task's mirror of the same count.
     */
    public static final AtomicInteger restoreProcessedFiles = new AtomicInteger(0);
    public static final AtomicInteger restoreTotalFiles = new AtomicInteger(0);
    /**
     * doRestore refuses to overwrite a folder whose name equals the running server's level name
     * unless this is true. The check applies only when rewrite is requested and a server is
     * present.
     */
    public static volatile boolean allowActiveWorldRewrite = false;

    public static void setAllowActiveWorldRewrite(boolean allow) {
        allowActiveWorldRewrite = allow;
    }

    /**
     * One daemon thread runs every progress tick, delayed title clear and delete timeout, in
     * order, so a slow task delays the others. After shutdown, scheduling throws
     * RejectedExecutionException, and several callers catch it and carry on without the task.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "AR1Backup-Scheduler");
                t.setDaemon(true);
                return t;
            });

    /**
     * Handle of the four-second timeout for the current delete request. It is kept so a new
     * request or a confirmation can cancel it, and it is read and written only under pendingLock.
     */
    private static ScheduledFuture<?> pendingTimeoutTask = null;

    /**
     * Claimed by startBackup with compareAndSet and released in the worker's finally block.
     * resetBackup and cancelCurrentOperations also force it to false, and doRestore refuses to
     * start while it is set.
     */
    public static final AtomicBoolean isBackupRunning = new AtomicBoolean(false);

    /**
     * Monitor for the four pending-delete fields. The timeout task runs on the scheduler thread
     * while commands run elsewhere, so every read and write of those fields happens inside
     * synchronized blocks on this object.
     */
    private static final Object pendingLock = new Object();

    /**
     * Asks zip4j whether the archive is encrypted. Any failure to open or read the file yields
     * false, so listBackups shows an unreadable file as an unprotected entry rather than failing
     * the listing.
     */
    public static boolean isArchiveEncrypted(Path archivePath) {
        try {
            try (ZipFile zip4j = new ZipFile(archivePath.toFile())) {
                return zip4j.isEncrypted();
            }
        } catch (Exception ignore) {
            // Если не удалось открыть — скорее всего, файл не архив или повреждён
            // Любые исключения просто останавливают определение зашифрованности
        }
        return false;
    }

    /**
     * Turns a backup file stem into a readable world name. The steps run in order: a leading [Fav]
     * is removed, then a trailing _dd-MM-yyyy_HH-mm-ss block, then one trailing _Manual, _Auto,
     * _Exit or _Restored, and underscores become spaces. For example, "[Fav]My_World_Manual"
     * followed by a date block becomes "My World". The suffix regex runs after the date is gone
     * because it is anchored at the end.
     */
    private static String cleanWorldName(String rawName) {
        String cleaned = rawName
                // Убираем звездочку если была
                .replaceFirst("^\\[Fav]", "")
                // Убираем дату и время
                .replaceAll("_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}$", "")
                // Убираем специфические суффиксы
                .replaceAll("_(Manual|Auto|Exit|Restored)$", "")
                // Заменяем подчеркивания на пробелы
                .replace('_', ' ');

        // ✅ УБИРАЕМ ПРОБЕЛЫ ПО КРАЯМ
        cleaned = cleaned.trim();
        // A name made only of the removed parts, such as "[Fav]" alone, trims to empty, and the
        // literal "backup" keeps the restored folder name from being empty.
        if (cleaned.isEmpty()) {
            cleaned = "backup";
        }

        return cleaned;
    }

    /**
     * The fallback text is used when the client has no entry for the translation key. Callers
     * append their own message to the returned mutable component, so each call builds a fresh
     * prefix.
     */
    public static MutableComponent prefix(boolean error) {
        return Component.translatableWithFallback(
                error ? "text.ar1backup.prefix_error" : "text.ar1backup.prefix",
                error ? "§c[§7AR1 Backup§c] " : "§a[§7AR1 Backup§a] "
        );
    }

    public static MutableComponent prefixWarning() {
        return Component.translatableWithFallback(
                "text.ar1backup.prefix_warning",
                "§e[§7AR1 Backup§e] "
        );
    }

    // 🔥 Выполнение рассылки в главном потоке сервера
    public static void broadcast(MinecraftServer server, MutableComponent msg) {
        // When chat messages are off in the config, this suppresses every message sent through
        // broadcast, including errors and the retention and limit notices, while replies sent
        // straight to a command source are unaffected.
        if (!AR1Backup.CONFIG.showChatMessages) return;

        // Player list access belongs on the server thread. Calls from the worker, restore or
        // scheduler threads are queued with server.execute and run on a later tick, so the message
        // order is kept but delivery is delayed.
        if (!server.isSameThread()) {
            server.execute(() -> broadcastImpl(server, msg));
        } else {
            broadcastImpl(server, msg);
        }
    }

    private static void broadcastImpl(MinecraftServer server, MutableComponent msg) {
        server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    // 🔥 Отправка прогресса игрокам в главном потоке сервера
    private static void sendMessageToPlayers(MinecraftServer server, MutableComponent message) {
        // Same thread hop as broadcast, but without the chat-message switch. Progress titles
        // depend only on showBackupProgress, which the callers check.
        if (!server.isSameThread()) {
            server.execute(() -> sendMessageToPlayersImpl(server, message));
        } else {
            sendMessageToPlayersImpl(server, message);
        }
    }

    /**
     * Runs on the server thread and sends one packet set to each connected player, choosing the
     * action bar or the title area from the config at the moment of sending.
     */
    private static void sendMessageToPlayersImpl(MinecraftServer server, MutableComponent message) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (AR1Backup.CONFIG.progressDisplayType == ModConfig.ProgressDisplayType.ACTION_BAR) {
                player.connection.send(new ClientboundSetActionBarTextPacket(message));
            } else {
                // Fade-in 0, stay 50 and fade-out 0 ticks, so each progress title appears at once
                // and lingers about two and a half seconds at the usual 20 ticks per second. Ticks
                // every 50 ms keep it refreshed while packing runs.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 50, 0));
                // The progress text goes in the subtitle line under an empty title, which gives a
                // smaller line of text than the main title would.
                player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
                player.connection.send(new ClientboundSetSubtitleTextPacket(message));
            }
        }
    }

    public static void clearTitleForPlayers(MinecraftServer server) {
        if (!server.isSameThread()) {
            server.execute(() -> clearTitleForPlayersImpl(server));
        } else {
            clearTitleForPlayersImpl(server);
        }
    }

    /**
     * Overwrites whatever progress text players last saw. Titles and subtitles are set to empty,
     * and the action bar is cleared as well, because either display mode may have been used.
     */
    private static void clearTitleForPlayersImpl(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            // Отправляем пустые заголовки
            player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
            // ✅ Для action-bar — тоже сбрасываем (иначе останется последнее сообщение)
            player.connection.send(new ClientboundSetActionBarTextPacket(Component.empty()));
        }
    }

    /**
     * Builds and sends one backup progress frame. Done frames pass the compareAndSet on
     * doneMessageSent only once, send the completion text and schedule a title clear 500 ms later.
     * Other frames cap the percent at 100 and combine the animated base text with the level
     * component from ProgressTextAnimator.
     */
    private static void sendProgress(MinecraftServer server, int percent, boolean done) {
        if (!AR1Backup.CONFIG.showBackupProgress) return;

        // A done frame ignores the percent argument. Repeated done calls after the first are
        // dropped, and resetBackup pre-sets the flag so a cancelled run sends none.
        if (done) {
            if (doneMessageSent.compareAndSet(false, true)) {
                MutableComponent message = Component.translatable("text.ar1backup.progress_done");
                sendMessageToPlayers(server, message);
                // 🔥 Очищаем ТАЙТЛ через 500 мс
                scheduler.schedule(() -> {
                    clearTitleForPlayers(server);
                }, 500, TimeUnit.MILLISECONDS);
            }
            return;
        }

        // 🔥 ОГРАНИЧИВАЕМ PERCENT ДО 100
        if (percent >= 100) percent = 100;

        // Получаем базовый текст и развертываем его в компонент с анимацией
        Component baseText = Component.translatable("text.ar1backup.progress.text");
        // The animated label and the level bar are passed as the two arguments of the
        // "text.ar1backup.progress" key, so the translation decides their layout.
        MutableComponent animated = ProgressTextAnimator.getAnimatedText(baseText);
        Component levelComponent = ProgressTextAnimator.getLevelComponent(percent);
        MutableComponent message = Component.translatable("text.ar1backup.progress", animated, levelComponent);
        sendMessageToPlayers(server, message);
    }

    /**
     * Same frame logic as sendProgress, but with the restore keys and restoreDoneMessageSent. It
     * is public so restore progress can also be pushed from outside this class.
     */
    public static void sendRestoreProgress(MinecraftServer server, int percent, boolean done) {
        if (!AR1Backup.CONFIG.showBackupProgress) return;

        if (done) {
            if (restoreDoneMessageSent.compareAndSet(false, true)) {
                MutableComponent message = Component.translatable("text.ar1backup.progress_restore_done");
                sendMessageToPlayers(server, message);
                scheduler.schedule(() -> {
                    clearTitleForPlayers(server);
                }, 500, TimeUnit.MILLISECONDS);
            }
            return;
        }

        if (percent >= 100) percent = 100;
        Component baseText = Component.translatable("text.ar1backup.progress.restore_text");
        MutableComponent animated = ProgressTextAnimator.getAnimatedText(baseText);
        Component levelComponent = ProgressTextAnimator.getLevelComponent(percent);
        MutableComponent message = Component.translatable("text.ar1backup.progress", animated, levelComponent);
        sendMessageToPlayers(server, message);
    }

    /**
     * Resolves the folder new backups go to. In CUSTOM mode with a non-blank path, the path is
     * sanitized and a relative value is resolved against the absolute server directory. For
     * example, "'mybackups'" becomes serverDir/mybackups. An unparsable path is logged and falls
     * back to serverDir/backups, as does GAME_DIR mode. The folder is not created here.
     */
    public static Path getBackupDirectory(MinecraftServer server) {
        ModConfig config = AR1Backup.CONFIG;

        if (config.backupStorageMode == ModConfig.BackupStorageMode.CUSTOM &&
                config.customBackupPath != null &&
                !config.customBackupPath.trim().isEmpty()) {

            // Sanitizing first means quotes pasted around a path, or stray control characters from
            // a copy, do not end up in the Path.
            String pathStr = sanitizePath(config.customBackupPath);

            try {
                Path customPath = Path.of(pathStr);
                if (!customPath.isAbsolute()) {
                    customPath = server.getServerDirectory().toAbsolutePath().resolve(customPath);
                }
                return customPath;
            } catch (InvalidPathException ignore) {
                ModLogger.warn("backup.log.warn.invalid_custom_path", pathStr);
            }
        }

        return server.getServerDirectory().toAbsolutePath().resolve("backups");
    }

    /**
     * Same resolution as the server variant, but relative custom paths are resolved against the
     * given game directory. This lets getAllBackupFiles and the restore lookup work from a
     * directory alone, with no server object.
     */
    public static Path getBackupDirectory(Path gameDir) {
        ModConfig config = AR1Backup.CONFIG;
        if (config.backupStorageMode == ModConfig.BackupStorageMode.CUSTOM &&
                config.customBackupPath != null &&
                !config.customBackupPath.trim().isEmpty()) {
            String pathStr = sanitizePath(config.customBackupPath);
            try {
                Path customPath = Path.of(pathStr);
                if (!customPath.isAbsolute()) {
                    customPath = gameDir.resolve(customPath);
                }
                return customPath;
            } catch (InvalidPathException ignore) {
                ModLogger.warn("backup.log.warn.invalid_custom_path", pathStr);
            }
        }
        return gameDir.resolve("backups");
    }

    /**
     * Normalizes user-typed paths. Null becomes "", every character below 32 (tabs, newlines and
     * other controls) is dropped, the result is trimmed, and one matching pair of outer double or
     * single quotes is stripped. For example, " \"D:/Saves\"\n" becomes D:/Saves. Inner spaces and
     * unmatched quotes are kept as they are.
     */
    public static String sanitizePath(String input) {
        if (input == null) return "";
        String trimmed = input.trim();
        StringBuilder sb = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= 32) sb.append(c);
        }
        trimmed = sb.toString().trim();
        // Requiring two characters keeps a lone quote character from counting as both the opening
        // and the closing quote.
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
        }
        return trimmed;
    }

    /**
     * Creates the resolved backup folder if it is missing, then reports whether it is a writable
     * directory. Any exception, including a failed createDirectories, is logged and returns false,
     * which makes startBackup abort with an invalid-path message.
     */
    public static boolean validateBackupDirectory(MinecraftServer server) {
        try {
            Path dir = getBackupDirectory(server);
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            return Files.isDirectory(dir) && Files.isWritable(dir);
        } catch (Exception e) {
            ModLogger.error("backup.log.error.free_space_check", e);
            return false;
        }
    }

    /**
     * Collects every .zip directly inside up to three folders: the default game-dir backups
     * folder, the currently resolved folder, and a custom path still kept in the config while the
     * mode is GAME_DIR. The last one exists because setBackupPathToGame leaves customBackupPath in
     * place. The equals checks avoid scanning the same folder twice, and there is no recursion.
     */
    public static List<Path> getAllBackupFiles(Path gameDir) {
        ModConfig config = AR1Backup.CONFIG;
        if (config == null) return Collections.emptyList();

        Path defaultDir = gameDir.resolve("backups");
        Path currentDir = getBackupDirectory(gameDir);

        // Собираем все возможные папки бэкапов
        List<Path> dirsToScan = new ArrayList<>();
        if (Files.exists(defaultDir) && Files.isDirectory(defaultDir)) {
            dirsToScan.add(defaultDir);
        }
        if (!currentDir.equals(defaultDir) && Files.exists(currentDir) && Files.isDirectory(currentDir)) {
            dirsToScan.add(currentDir);
        }
        // Если уже выбрана кастомная папка, которая не равна defaultDir и currentDir
        if (config.backupStorageMode == ModConfig.BackupStorageMode.GAME_DIR &&
                config.customBackupPath != null && !config.customBackupPath.trim().isEmpty()) {
            // In this branch the custom path applies only to the listing and does not redirect new
            // backups, which getBackupDirectory sends to the default folder in GAME_DIR mode.
            String pathStr = sanitizePath(config.customBackupPath);
            Path customPath = Path.of(pathStr);
            if (!customPath.isAbsolute()) {
                customPath = gameDir.resolve(customPath);
            }
            if (!customPath.equals(defaultDir) && !customPath.equals(currentDir) && Files.exists(customPath) && Files.isDirectory(customPath)) {
                dirsToScan.add(customPath);
            }
        }

        List<Path> allFiles = new ArrayList<>();
        // Results are grouped by folder in scan order, with the default folder first. A folder
        // that fails to list is skipped silently, so the result may be partial but never throws.
        for (Path dir : dirsToScan) {
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(p -> p.toString().endsWith(".zip"))
                        .forEach(allFiles::add);
            } catch (IOException ignore) {
                // Ошибка чтения одного из путей, остальные продолжаем
            }
        }
        return allFiles;
    }

    /**
     * Matches on the bare file name only and returns the first hit in getAllBackupFiles order.
     * When two scanned folders hold the same name, the default folder's copy wins. Null means no
     * scanned folder has it.
     */
    public static Path findBackupFile(Path gameDir, String filename) {
        List<Path> allBackups = getAllBackupFiles(gameDir);
        for (Path p : allBackups) {
            if (p.getFileName().toString().equals(filename)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Writes one world file into a plain archive. Stored entries read the whole file into memory,
     * because ZipOutputStream requires the size, compressed size and CRC-32 to be set before
     * putNextEntry for STORED entries. Deflated entries are streamed. The optional tech-info log
     * reports files of at least 1024 bytes, with a time that covers both reading and writing.
     */
    private static void addFileToZip(ZipOutputStream zos, Path file, Path worldDataDir, String worldName) throws IOException {
        long startNanos = System.nanoTime();
        ZipEntry entry = createZipEntry(file, worldDataDir, worldName);

        // createZipEntry picks STORED for .mca and .dat files, so these large files always take
        // the in-memory branch, and memory use grows with the largest such file.
        if (entry.getMethod() == ZipEntry.STORED) {
            byte[] data = Files.readAllBytes(file);
            CRC32 crc = new CRC32();
            crc.update(data);

            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());

            zos.putNextEntry(entry);
            zos.write(data);
            zos.closeEntry();

            // После записи в архив — логируем ТОЛЬКО если включено и размер ≥ 1 КБ
            if (AR1Backup.CONFIG.showFileTechInfo && data.length >= 1024) {
                Path relative = worldDataDir.relativize(file);
                String relativePath = relative.toString().replace("\\", "/");
                String sizeStr = data.length >= 1024 * 1024
                        ? String.format("%.2f МБ", data.length / (1024.0 * 1024.0))
                        : String.format("%.1f КБ", data.length / 1024.0);
                long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
                ModLogger.info("backup.log.info.file_tech", relativePath, sizeStr, elapsedMs);
            }
        } else {
            // Обычное сжатие
            zos.putNextEntry(entry);
            // Deflated entries need no sizes in advance, because ZipOutputStream writes a data
            // descriptor after the compressed bytes.
            try (InputStream in = Files.newInputStream(file)) {
                in.transferTo(zos);
            }
            zos.closeEntry();

            // Логируем **только после** успешной записи и только если включено и размер ≥ 1 КБ
            long fileSize = Files.size(file);
            if (AR1Backup.CONFIG.showFileTechInfo && fileSize >= 1024) {
                Path relative = worldDataDir.relativize(file);
                String relativePath = relative.toString().replace("\\", "/");
                String sizeStr = fileSize >= 1024 * 1024
                        ? String.format("%.2f МБ", fileSize / (1024.0 * 1024.0))
                        : String.format("%.1f КБ", fileSize / 1024.0);
                long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
                ModLogger.info("backup.log.info.file_tech", relativePath, sizeStr, elapsedMs);
            }
        }
    }

    /**
     * Sort key for retention and limits. The regex reads the dd-MM-yyyy_HH-mm-ss block that
     * startBackup puts before .zip and converts it with the system time zone. For example, a name
     * ending _05-03-2024_14-00-00.zip yields that local moment in epoch ms. A missing or
     * impossible date, such as month 13, makes LocalDateTime.of throw, and the file's modification
     * time is used instead.
     */
    private static long getBackupTimestamp(Path backup) {
        String name = backup.getFileName().toString();
        // Ищем дату в формате dd-MM-yyyy_HH-mm-ss
        Pattern p = Pattern.compile("_(\\d{2})-(\\d{2})-(\\d{4})_(\\d{2})-(\\d{2})-(\\d{2})\\.zip$");
        Matcher m = p.matcher(name);
        if (m.find()) {
            try {
                int day = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int year = Integer.parseInt(m.group(3));
                int hour = Integer.parseInt(m.group(4));
                int minute = Integer.parseInt(m.group(5));
                int second = Integer.parseInt(m.group(6));
                LocalDateTime ldt = LocalDateTime.of(year, month, day, hour, minute, second);
                // The system zone is used both when writing the name and when parsing it, so
                // timestamps compare consistently on one machine but shift if the zone changes
                // between backups.
                return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (Exception ignore) {
                // Ошибка разбора даты — берём время изменения файла
            }
        }
        // Фоллбэк
        return backup.toFile().lastModified();
    }

    /**
     * Maps an archive entry name to a path under the target folder and refuses any entry that
     * would land outside it or on the folder itself. For example, with base /saves/W,
     * "../X/level.dat" normalizes to /saves/X/level.dat, fails startsWith and throws. An absolute
     * entry name resolves to itself and is refused the same way.
     */
    private static Path resolveEntryPath(Path baseDir, String entryName) throws IOException {
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException(Component.translatable("text.ar1backup.restore_invalid_path").getString());
        }
        return target;
    }

    /**
     * Entries are deleted deepest first so folders are empty when removed. A failed delete
     * stops the walk and is thrown as its IOException.
     */
    public static void deleteDirectory(Path dir) throws IOException {
        // A missing folder is a no-op, so callers may call this without checking first.
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * The entry name is the path relative to the world folder with '/' separators, since zip names
     * always use forward slashes. It is prefixed with the world name when wrapInWorldFolder is on,
     * for example MyWorld/region/r.0.0.mca. doRestore detects that shared first folder and strips
     * it again.
     */
    private static ZipEntry createZipEntry(Path filePath, Path worldDataDir, String worldName) {
        String relativePath = worldDataDir.relativize(filePath).toString().replace("\\", "/");
        if (AR1Backup.CONFIG.wrapInWorldFolder) {
            relativePath = worldName + "/" + relativePath;
        }
        ZipEntry entry = new ZipEntry(relativePath);

        String lower = relativePath.toLowerCase();
        // The extension test runs on a lower-cased copy, so LEVEL.DAT is stored too. Every other
        // file is deflated at the level set on the stream.
        if (lower.endsWith(".mca") || lower.endsWith(".dat")) {
            entry.setMethod(ZipEntry.STORED);
        } else {
            entry.setMethod(ZipEntry.DEFLATED);
        }
        return entry;
    }

    /**
     * Despite its name, this returns the JVM process's recent CPU load sampled once at the call,
     * from the com.sun MXBean extension, formatted with one decimal. For example, 0.237 becomes
     * "23.7%". A negative value, which means unavailable, or a platform without that extension
     * gives "N/A".
     */
    private static String getAverageCpuLoad() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
                // The bean returns a fraction from 0 to 1, so it is scaled to percent before the
                // negative check.
                double load = sunBean.getProcessCpuLoad() * 100.0;
                if (load >= 0) {
                    return String.format("%.1f%%", load);
                }
            }
        } catch (Exception ignore) {
            // Игнорируем любые ошибки при работе с MXBean
        }
        return "N/A";
    }

    /**
     * Sums the sizes of regular files under the folder. A file whose size cannot be read counts as
     * 0, and a walk failure returns 0 for the whole folder. The restore space check treats this as
     * the space freed by deleting the old world, so errors make that check stricter.
     */
    private static long getDirectorySize(Path dir) {
        if (dir == null || !Files.exists(dir)) return 0L;
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Totals the uncompressed sizes of the file entries. Plain archives are read with the JDK
     * reader, which reports -1 for unknown sizes, and those are skipped. Encrypted archives reuse
     * the zip4j handle that doRestore already opened with the password, so encryptedZip must be
     * non-null whenever isEncrypted is true.
     */
    private static long getArchiveUncompressedSize(Path archivePath, boolean isEncrypted, ZipFile encryptedZip) throws IOException {
        if (!isEncrypted) {
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(archivePath.toFile())) {
                long total = 0;
                Enumeration<? extends ZipEntry> e = zf.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory()) {
                        long size = entry.getSize();
                        if (size > 0) total += size;
                    }
                }
                return total;
            }
        } else {
            // Уже открыт encryptedZip с паролем внутри метода восстановления
            long total = 0;
            // zip4j reads the sizes from the central directory headers, so summing them decrypts
            // nothing.
            for (FileHeader h : encryptedZip.getFileHeaders()) {
                if (!h.isDirectory()) {
                    total += h.getUncompressedSize();
                }
            }
            return total;
        }
    }

    /**
     * Starts a backup unless one is already running. The compareAndSet claims the slot first, and
     * the restore check comes after it, so that branch has to release the flag itself. Everything
     * else runs on the "AR1Backup-Worker" daemon thread, whose finally block releases the flag,
     * re-enables autosave and deletes any unfinished archive.
     */
    public static void startBackup(MinecraftServer server, boolean manual) {
        if (!isBackupRunning.compareAndSet(false, true)) {
            broadcast(server, prefixWarning()
                    .append(Component.translatable("text.ar1backup.backup_already_running")));
            return;
        }

        // 🔥 БЛОКИРОВКА: Нельзя создавать бэкап во время восстановления
        if (isRestoreRunning.get()) {
            // A restore rewrites world folders, so a backup started now could copy a
            // half-extracted world. The command is refused before any thread or progress state
            // exists.
            broadcast(server, prefixWarning()
                    .append(Component.translatable("text.ar1backup.backup_blocked_by_restore")));
            isBackupRunning.set(false);
            return;
        }

        // Both flags are reset before the worker starts, so a resetBackup call that arrives at
        // once still finds progressRunning true and can clear it.
        doneMessageSent.set(false);
        progressRunning.set(true);

        Thread backupThread = new Thread(() -> {
            AtomicReference<ScheduledFuture<?>> progressFutureRef = new AtomicReference<>();
            boolean success = false;

            try {
                currentBackupThread = Thread.currentThread();
                // The thread priority comes from the config enum's value. An exception here would
                // skip straight to the finally block, which still releases all the flags.
                Thread.currentThread().setPriority(AR1Backup.CONFIG.backupThreadPriority.getValue());

                String startKey = manual ? "text.ar1backup.start" : "text.ar1backup.auto_start";
                broadcast(server, prefix(false).append(Component.translatable(startKey)));

                if (!validateBackupDirectory(server)) {
                    broadcast(server, prefix(true)
                            .append(Component.translatable("text.ar1backup.invalid_backup_path")));
                    return;
                }

                // A null setting disables the check. An I/O error while reading the file store is
                // only logged, and the backup continues without the check.
                ModConfig.FreeSpaceCheck check = AR1Backup.CONFIG.freeSpaceCheck;
                if (check != null) {
                    try {
                        Path backupDir = getBackupDirectory(server);
                        long usableSpace = Files.getFileStore(backupDir).getUsableSpace();
                        // The long factors keep the product from overflowing int. For example,
                        // 5 GB is 5368709120 bytes.
                        long threshold = check.getThresholdGb() * 1024L * 1024L * 1024L;
                        if (usableSpace < threshold) {
                            // Shows the drive as the root with backslashes and colons removed, so
                            // a root of C:\ prints as C, while a Unix root "/" prints unchanged.
                            String drive = backupDir.getRoot() != null ?
                                    backupDir.getRoot().toString().replace("\\", "").replace(":", "") : "?";
                            broadcast(server, prefix(true).append(
                                    Component.translatable("text.ar1backup.free_space_error",
                                            drive,
                                            check.getThresholdGb())
                            ));
                            return;
                        }
                    } catch (IOException e) {
                        ModLogger.warn("backup.log.error.free_space_check", e);
                    }
                }

                // --- СОХРАНЕНИЕ МИРА С ТАЙМАУТОМ ---
                Object lock = new Object();
                // The one-element array is a mutable holder the server-thread lambda can write to,
                // since a lambda cannot assign a captured local. Both sides touch it only while
                // holding lock.
                boolean[] saved = new boolean[]{false};
                // Autosave is switched off before the manual save, so the server does not start
                // its own periodic save of the world files while they are being copied. The
                // worker's finally block queues the matching setAutoSave(true).
                server.execute(() -> {
                    server.setAutoSave(false);
                    server.saveEverything(true, true, true);
                    synchronized (lock) {
                        saved[0] = true;
                        lock.notify();
                    }
                });
                synchronized (lock) {
                    long waitStart = System.currentTimeMillis();
                    // The flag is checked before each wait, so a notify that fires before the
                    // worker reaches wait is not lost. The one-second waits also allow the
                    // 30-second deadline to be checked. On timeout the queued save is not
                    // withdrawn and may still run later.
                    while (!saved[0]) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        if (System.currentTimeMillis() - waitStart > 30000L) {
                            ModLogger.error("backup.log.error.operation_timeout");
                            broadcast(server, prefix(true).append(Component.translatable("text.ar1backup.operation_timeout")));
                            return;
                        }
                    }
                }

                // A short pause after the save completes. An interrupt here, from resetBackup or
                // cancelCurrentOperations, ends the backup before any archive file is created.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                Instant backupStart = Instant.now();

                Path universalBackupDir = getBackupDirectory(server);
                Path worldDataDir = server.getWorldPath(LevelResource.ROOT).toAbsolutePath();

                String rawWorldName = server.getWorldData().getLevelName();
                // An empty level name falls back to "world", and the result is used both in the
                // file name and as the folder prefix inside the archive.
                String worldName = rawWorldName.isEmpty() ? "world" : rawWorldName;
                // "§." removes Minecraft formatting codes together with the character after each
                // section sign. Characters that Windows forbids in file names, and spaces, become
                // underscores. For example, "My World" becomes My_World.
                worldName = worldName.replaceAll("§.", "").replaceAll("[\\\\/:*?\"<>| ]", "_");

                // The dd-MM-yyyy_HH-mm-ss suffix is the exact form that getBackupTimestamp parses
                // and cleanWorldName strips, so changing one means changing all three.
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss"));
                String backupFileName = worldName + "_" + timestamp + ".zip";
                Path backupPath = universalBackupDir.resolve(backupFileName);
                // Published before the stream opens the file, so a cancellation at any later point
                // knows which file to delete.
                currentBackupPath = backupPath;

                boolean usePassword = (AR1Backup.CONFIG.archiveMethod == ModConfig.ArchiveMethod.ZIP_PASSWORD);
                String password = "";
                if (usePassword) {
                    password = PasswordManager.getActivePassword();
                    if (!PasswordManager.isValidPassword(password)) {
                        broadcast(server, prefix(true)
                                .append(Component.translatable("text.ar1backup.error.invalid_password_for_backup")));
                        return;
                    }
                }

                // Collects every non-directory path at any depth, skipping any file named
                // session.lock. A walk error aborts the backup with the error_zip message, before
                // any archive is opened.
                List<Path> filesToBackup;
                try (Stream<Path> fileStream = Files.walk(worldDataDir)) {
                    filesToBackup = fileStream
                            .filter(candidate -> !Files.isDirectory(candidate))
                            .filter(candidate -> !candidate.getFileName().toString().equals("session.lock"))
                            .toList();
                } catch (IOException e) {
                    broadcast(server, prefix(true)
                            .append(Component.translatable("text.ar1backup.error_zip", e.getMessage())));
                    return;
                }

                // processedFiles counts only entries written without error. The tick task divides
                // by totalFiles, which is why progress display requires at least one file.
                int totalFiles = filesToBackup.size();
                AtomicInteger processedFiles = new AtomicInteger(0);

                if (AR1Backup.CONFIG.showBackupProgress && totalFiles > 0) {
                    // 🔥 СБРАСЫВАЕМ УРОВЕНЬ АНИМАЦИИ В НАЧАЛЕ БЭКАПА
                    ProgressTextAnimator.resetProgressLevel();
                    sendProgress(server, 0, false);
                    try {
                        // Добавляем анимацию точек (тик каждые 50 мс)
                        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> {
                            // The tick drops out at once after cancellation or completion, even if
                            // cancel() has not reached the scheduler yet.
                            if (!progressRunning.get()) return;
                            int current = processedFiles.get();
                            // Integer percent, rounded down. For example, 37 of 120 files gives
                            // 3700 / 120 = 30. ProgressTextAnimator decides whether that percent
                            // moves the displayed level.
                            int percent = current * 100 / totalFiles;
                            ProgressTextAnimator.tickProgressLevel(percent,
                                    level -> sendProgress(server, ProgressTextAnimator.getLevelPercent(level), false)
                            );
                        }, 0, 50, TimeUnit.MILLISECONDS);
                        progressFutureRef.set(future);
                    } catch (RejectedExecutionException e) {
                        ModLogger.warn("backup.log.warn.scheduler_stopped");
                    }
                }

                // Plain archives use ZipOutputStream with the configured deflate level. New
                // archives overwrite any file of the same name, because Files.newOutputStream
                // truncates by default.
                if (!usePassword) {
                    try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(backupPath))) {
                        zos.setLevel(AR1Backup.CONFIG.compressionLevel.getValue());
                        for (Path originalFile : filesToBackup) {
                            // Stops on an interrupt or on progressRunning going false. The return
                            // after the loop then leaves success false, so the finally block
                            // deletes the partial file.
                            if (Thread.currentThread().isInterrupted() || !progressRunning.get()) break;
                            try {
                                // передаём worldDataDir и worldName - ЗДЕСЬ НЕ УВЕЛИЧИВАЕМ processedFiles
                                addFileToZip(zos, originalFile, worldDataDir, worldName);
                                processedFiles.incrementAndGet(); // ← ЕДИНСТВЕННОЕ МЕСТО ДЛЯ УВЕЛИЧЕНИЯ СЧЁТЧИКА
                            } catch (IOException e) {
                                // A file that cannot be read, for example one locked by another
                                // process, is logged and left out, while the backup continues and
                                // can still report success without it.
                                ModLogger.error("backup.log.error.pack_file", originalFile, e);
                            }
                        }
                        // The return happens inside the try-with-resources, so the stream is
                        // closed first, and the finally block then finds the file and deletes it.
                        if (Thread.currentThread().isInterrupted() || !progressRunning.get()) return;
                    } catch (IOException e) {
                        // A stream failure caused by cancellation is not reported to players,
                        // because resetBackup already sends its own message. A genuine failure
                        // shows an error title for two seconds and a chat error.
                        if (!Thread.currentThread().isInterrupted() && progressRunning.get()) {
                            MutableComponent errorMsg = Component.translatable("text.ar1backup.progress_error");
                            sendMessageToPlayers(server, errorMsg);
                            try {
                                scheduler.schedule(() -> {
                                            clearTitleForPlayers(server);
                                        }, 2000,
                                        TimeUnit.MILLISECONDS);
                            } catch (RejectedExecutionException ignore) {
                                // Планировщик остановлен, не страшно
                            }
                            broadcast(server, prefix(true)
                                    .append(Component.translatable("text.ar1backup.error_zip", e.getMessage())));
                        }
                        return;
                    }
                } else {
                    try {
                        // The config is read once here and passed in as plain values, so
                        // createPasswordZip depends only on its arguments.
                        createPasswordZip(filesToBackup, worldDataDir, worldName, backupPath, password, AR1Backup.CONFIG.compressionLevel.getValue(), AR1Backup.CONFIG.wrapInWorldFolder, AR1Backup.CONFIG.showFileTechInfo, processedFiles);
                        if (Thread.currentThread().isInterrupted() || !progressRunning.get()) return;
                    } catch (Exception e) {
                        if (!Thread.currentThread().isInterrupted() && progressRunning.get()) {
                            MutableComponent errorMsg = Component.translatable("text.ar1backup.progress_error");
                            sendMessageToPlayers(server, errorMsg);
                            try {
                                scheduler.schedule(() -> {
                                            clearTitleForPlayers(server);
                                        }, 2000,
                                        TimeUnit.MILLISECONDS);
                            } catch (RejectedExecutionException ignore) {
                                // Планировщик уже остановлен — игнорируем
                            }
                            broadcast(server, prefix(true)
                                    .append(Component.translatable("text.ar1backup.error_zip", e.getMessage())));
                        }
                        return;
                    }
                }

                // Reaches the success path only when packing was neither interrupted nor stopped.
                // Ticks are cancelled first so no late frame overwrites the completion text sent
                // by sendProgress(…, true).
                if (!Thread.currentThread().isInterrupted() && progressRunning.get()) {
                    if (progressRunning.get()) {
                        ScheduledFuture<?> pf = progressFutureRef.get();
                        if (pf != null && !pf.isDone()) {
                            pf.cancel(false);
                        }
                        progressRunning.set(false);
                        // 🔥 ПОСЛЕ ФИНАЛЬНОГО 100% ЗАКАНЧИВАЕМ АНИМАЦИЮ
                        ProgressTextAnimator.finishProgressLevels(level ->
                                sendProgress(server, ProgressTextAnimator.getLevelPercent(level), false)
                        );
                        sendProgress(server, 100, true);
                    }
                    // The password is stored under the bare file name. restore and infoBackup look
                    // it up with findPasswordForArchive(filename), so renaming an encrypted
                    // archive breaks that lookup. A failure to store it is only logged.
                    if (usePassword && !password.isEmpty()) {
                        try {
                            PasswordManager.addArchivePassword(backupFileName, password);
                        } catch (Exception e) {
                            ModLogger.warn("backup.log.warn.password_write_error", e);
                        }
                    }

                    String formattedSize;
                    try {
                        // Size in mebibytes with two decimals. For example, 52428800 bytes gives
                        // "50.00". A size read error shows "unknown" and does not fail the backup.
                        long bytes = Files.size(backupPath);
                        double sizeMb = bytes / (1024.0 * 1024.0);
                        formattedSize = String.format("%.2f", sizeMb);
                    } catch (IOException e) {
                        ModLogger.warn("backup.log.warn.file_size_error", e);
                        formattedSize = "unknown";
                    }

                    Duration elapsed = Duration.between(backupStart, Instant.now());
                    // Whole seconds split into H:MM:SS. For example, 3725 s becomes 1:02:05. Hours
                    // are not wrapped, so 30 hours prints as 30:00:00.
                    long totalSeconds = elapsed.getSeconds();
                    String timeStr = String.format("%d:%02d:%02d",
                            totalSeconds / 3600,
                            (totalSeconds % 3600) / 60,
                            totalSeconds % 60);

                    String cpuLoadStr = getAverageCpuLoad();
                    String successKey = usePassword ?
                            "text.ar1backup.success_protected" :
                            "text.ar1backup.success";
                    MutableComponent finalMessage = prefix(false)
                            .append(Component.translatable(successKey,
                                    backupFileName, formattedSize, timeStr, cpuLoadStr));
                    broadcast(server, finalMessage);

                    if (AR1Backup.CONFIG.saveDebugLog) {
                        MutableComponent logMsg = Component.translatable("text.ar1backup.log_written");
                        broadcast(server, prefix(false).append(logMsg));
                    }

                    // Retention and the count limit run only after a successful backup, and only
                    // over the folder the new archive went to, not the other scanned folders.
                    cleanupOldBackups(server, universalBackupDir);
                    success = true;
                }

            } finally {
                // Runs on every exit, including validation failures and the save timeout. Autosave
                // is re-enabled on the server thread, and all shared flags are cleared so a new
                // backup can start.
                server.execute(() -> server.setAutoSave(true));
                isBackupRunning.set(false);
                // The path is read before the field is cleared, because resetBackup may have
                // nulled it already, in which case the deletion below is skipped.
                Path backupPath = currentBackupPath;
                currentBackupThread = null;
                currentBackupPath = null;

                progressRunning.set(false);
                doneMessageSent.set(false);
                ScheduledFuture<?> pf = progressFutureRef.get();
                if (pf != null && !pf.isDone()) pf.cancel(false);

                // success is set only at the end of the success block, so every early return or
                // exception after the archive was opened removes the incomplete file.
                if (!success && backupPath != null && Files.exists(backupPath)) {
                    try {
                        Files.deleteIfExists(backupPath);
                        ModLogger.info("backup.log.info.canceled_delete", backupPath);
                    } catch (IOException e) {
                        ModLogger.warn("backup.log.warn.canceled_delete_failed", backupPath, e);
                    }
                }
            }
        });

        backupThread.setName("AR1Backup-Worker");
        backupThread.setDaemon(true);
        backupThread.start();
    }

    /**
     * Writes an AES-256 encrypted archive with zip4j's streaming writer, applying the same naming,
     * folder-wrap and store-or-deflate rules as the plain path. Unlike the plain path, one
     * unreadable file throws out of the method and fails the whole backup. The counter is bumped
     * only after each entry is closed.
     */
    private static void createPasswordZip(List<Path> filesToBackup,
                                          Path worldDataDir,
                                          String worldName,
                                          Path backupPath,
                                          String password,
                                          int compressionLevel, boolean wrapInWorldFolder,
                                          boolean showFileTechInfo,
                                          AtomicInteger processedFiles) throws Exception {
        try (net.lingala.zip4j.io.outputstream.ZipOutputStream zos = new net.lingala.zip4j.io.outputstream.ZipOutputStream(
                Files.newOutputStream(backupPath), password.toCharArray())) {

            for (Path file : filesToBackup) {
                // An interrupt ends the method normally, which closes the stream on the way out.
                // The caller's isInterrupted check then returns without success, so the partial
                // archive is deleted.
                if (Thread.currentThread().isInterrupted()) return;

                long startNanos = System.nanoTime();
                String relativePath = worldDataDir.relativize(file).toString().replace("\\", "/");
                if (wrapInWorldFolder) {
                    relativePath = worldName + "/" + relativePath;
                }

                String lower = relativePath.toLowerCase();
                // Mirrors createZipEntry's rule: .mca and .dat files are stored, everything else
                // is deflated.
                boolean store = lower.endsWith(".mca") || lower.endsWith(".dat");

                ZipParameters parameters = new ZipParameters();
                // Encryption is set per entry, so every file in the archive uses AES with a
                // 256-bit key and the password given to the stream.
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                parameters.setFileNameInZip(relativePath);

                long reportedSize;

                if (store) {
                    byte[] data = Files.readAllBytes(file);
                    reportedSize = data.length; // ← РАЗМЕР ИЗМЕРЕН **ДО** zos.closeEntry()
                    parameters.setCompressionMethod(CompressionMethod.STORE);
                    // For stored entries, the whole file is read into memory so its exact size can
                    // be set in the parameters before putNextEntry.
                    parameters.setEntrySize(data.length);

                    zos.putNextEntry(parameters);
                    zos.write(data);
                    zos.closeEntry();
                } else {
                    // The deflate level is collapsed by getLevel, so this path has only two
                    // strengths while the plain path uses the configured level directly.
                    parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                    parameters.setCompressionLevel(getLevel(compressionLevel));

                    zos.putNextEntry(parameters);
                    try (InputStream in = Files.newInputStream(file)) {
                        in.transferTo(zos);
                    }
                    zos.closeEntry();
                    // ✅ После закрытия записи — берём размер исходного файла
                    reportedSize = Files.size(file);
                }
                // The count reaches the tick task through the same AtomicInteger the caller
                // created, so progress works identically for both archive types.
                processedFiles.incrementAndGet(); // ← УВЕЛИЧИВАЕМ СЧЁТЧИК **ПОСЛЕ** УСПЕШНОЙ ЗАПИСИ

                if (showFileTechInfo && reportedSize >= 1024) {
                    long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
                    String sizeStr;
                    if (reportedSize >= 1024 * 1024) {
                        sizeStr = String.format("%.2f МБ", reportedSize / (1024.0 * 1024.0));
                    } else {
                        sizeStr = String.format("%.1f КБ", reportedSize / 1024.0);
                    }
                    ModLogger.info("backup.log.info.file_tech", relativePath, sizeStr, elapsedMs);
                }
            }
        }
    }

    /**
     * Maps the configured level to zip4j's enum. Zero or below gives NO_COMPRESSION, and every
     * positive value, from 1 up to 9, gives NORMAL.
     */
    private static @NonNull CompressionLevel getLevel(int compressionLevel) {
        return compressionLevel <= 0 ? CompressionLevel.NO_COMPRESSION :
                CompressionLevel.NORMAL;
    }

    /**
     * Applies retention age and the count limit to one folder. Archives are sorted oldest first by
     * getBackupTimestamp. Names starting with [Fav] are never deleted but still count toward the
     * limit. For example, with limit 5, 2 favorites and 6 regular files, 3 are over the limit and
     * the 3 oldest regular files go. With 6 favorites and 3 regular files, all 3 regular files go.
     */
    public static void cleanupOldBackups(MinecraftServer server, Path backupDir) {
        try (Stream<Path> stream = Files.list(backupDir)) {
            List<Path> backups = stream.filter(file -> file.toString().endsWith(".zip"))
                    .sorted(Comparator.comparingLong(BackupManager::getBackupTimestamp))
                    .toList();

            // An empty folder needs no work, and a listing failure is caught at the end and
            // logged.
            if (backups.isEmpty()) return;

            List<Path> favorites = backups.stream()
                    .filter(file -> file.getFileName().toString().startsWith("[Fav]"))
                    .toList();

            List<Path> regular = backups.stream()
                    .filter(file -> !file.getFileName().toString().startsWith("[Fav]"))
                    .toList();

            // Zero or a negative day count turns age-based deletion off. Age is measured from the
            // timestamp in the file name when it parses, otherwise from the modification time.
            if (AR1Backup.CONFIG.backupRetentionDays > 0) {
                // The long cast before multiplying avoids int overflow. For example, 30 days is
                // 2592000000 ms, which is above the int maximum of 2147483647.
                long maxAge = (long) AR1Backup.CONFIG.backupRetentionDays * 24 * 60 * 60 * 1000;
                long now = System.currentTimeMillis();
                List<Path> expired = regular.stream()
                        .filter(file -> (now - getBackupTimestamp(file)) > maxAge)
                        .toList();
                for (Path p : expired) {
                    String fileName = p.getFileName().toString();
                    if (Files.deleteIfExists(p)) {
                        ModLogger.info("backup.log.info.retention_deleted", fileName);
                        // 🔥 ТЭГ + ПРЕФИКС
                        broadcast(server, prefix(false)
                                .append(Component.translatable("text.ar1backup.retention_deleted", fileName))
                        );
                    }
                }
                // Only files that still exist are kept, so a failed age deletion still counts
                // toward the limit check below.
                regular = regular.stream()
                        .filter(file -> Files.exists(file))
                        .toList();
            }

            // Assumes a non-negative limit. With 0, every regular backup is deleted, because the
            // deletion count is capped at the number of regular files.
            int limit = AR1Backup.CONFIG.backupLimit;
            int totalCount = favorites.size() + regular.size();

            if (totalCount > limit) {
                // The list is oldest first, so the head of regular holds the oldest non-favorite
                // archives. The cap keeps subList in range when favorites alone exceed the limit.
                int needToDelete = totalCount - limit;
                int toDeleteCount = Math.min(needToDelete, regular.size());

                List<Path> toDelete = regular.subList(0, toDeleteCount);

                for (Path p : toDelete) {
                    if (Files.deleteIfExists(p)) {
                        ModLogger.info("backup.log.info.limit_deleted", p.getFileName());
                    }
                }

                // One limit notice is broadcast per cleanup, no matter how many files were
                // removed, and deletions that found no file still trigger it.
                if (!toDelete.isEmpty()) {
                    broadcast(server, prefix(false)
                            .append(Component.translatable("text.ar1backup.limit_reached", limit))
                    );
                }
            }

        } catch (IOException e) {
            ModLogger.error("backup.log.error.cleanup_old", e);
        }
    }

    /**
     * Arms a request to delete the newest regular backup, which confirmDelete must confirm within
     * four seconds. Any earlier request's timer is cancelled first, so a new request replaces the
     * old one, whatever its kind. If the scheduler is shut down, the request is cancelled on the
     * spot and a timeout message is sent.
     */
    public static void deleteLastBackupWithConfirm(CommandSourceStack source) {
        synchronized (pendingLock) {
            // Cancelling with false lets a timeout task already running finish. That task
            // re-checks pendingDeleteAction under the same lock, so it cannot clear the request
            // armed here.
            if (pendingTimeoutTask != null) {
                pendingTimeoutTask.cancel(false);
                pendingTimeoutTask = null;
            }
            pendingDeleteAction = "last";
            pendingServer = source.getServer();
            pendingTimestamp = System.currentTimeMillis();
            broadcast(pendingServer, prefixWarning()
                    .append(Component.translatable("text.ar1backup.delete_confirm_last")));

            try {
                // Runs on the scheduler thread four seconds later. The null check means a
                // confirmation or a newer request that already cleared the fields turns this into
                // a no-op.
                pendingTimeoutTask = scheduler.schedule(() -> {
                    synchronized (pendingLock) {
                        if (pendingDeleteAction != null) {
                            broadcast(pendingServer, prefix(true)
                                    .append(Component.translatable("text.ar1backup.delete_timeout")));
                            pendingDeleteAction = null;
                            pendingServer = null;
                            pendingTimestamp = 0;
                            pendingTimeoutTask = null;
                        }
                    }
                }, 4, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                // The fields are cleared without using the timeout task, and pendingTimeoutTask
                // stays null because schedule threw before the assignment.
                broadcast(pendingServer, prefix(true)
                        .append(Component.translatable("text.ar1backup.delete_timeout")));
                pendingDeleteAction = null;
                pendingServer = null;
                pendingTimestamp = 0;
            }
        }
    }

    /**
     * Same confirmation flow as deleteLastBackupWithConfirm, but it arms the "all" action, which
     * deletes every non-favorite archive in the current backup folder once confirmed.
     */
    public static void deleteAllBackupsWithConfirm(CommandSourceStack source) {
        synchronized (pendingLock) {
            if (pendingTimeoutTask != null) {
                pendingTimeoutTask.cancel(false);
                pendingTimeoutTask = null;
            }
            pendingDeleteAction = "all";
            pendingServer = source.getServer();
            pendingTimestamp = System.currentTimeMillis();
            broadcast(pendingServer, prefixWarning()
                    .append(Component.translatable("text.ar1backup.delete_confirm_all")));

            try {
                pendingTimeoutTask = scheduler.schedule(() -> {
                    synchronized (pendingLock) {
                        if (pendingDeleteAction != null) {
                            broadcast(pendingServer, prefix(true)
                                    .append(Component.translatable("text.ar1backup.delete_timeout")));
                            pendingDeleteAction = null;
                            pendingServer = null;
                            pendingTimestamp = 0;
                            pendingTimeoutTask = null;
                        }
                    }
                }, 4, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                broadcast(pendingServer, prefix(true)
                        .append(Component.translatable("text.ar1backup.delete_timeout")));
                pendingDeleteAction = null;
                pendingServer = null;
                pendingTimestamp = 0;
            }
        }
    }

    /**
     * Checks in order whether a request exists, whether it is younger than 4000 ms, then cancels
     * the timer and runs the deletion. The elapsed-time check covers the gap where the timeout
     * task has not run yet. For example, a confirmation 4100 ms after the request is refused and
     * clears the request. The deletion runs on the calling thread while holding pendingLock.
     */
    public static void confirmDelete(CommandSourceStack source) {
        synchronized (pendingLock) {
            if (pendingDeleteAction == null) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.delete_no_pending")));
                return;
            }

            // Uses wall-clock milliseconds, so a system clock change between request and
            // confirmation shifts this window.
            if (System.currentTimeMillis() - pendingTimestamp > 4000) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.delete_timeout")));
                if (pendingTimeoutTask != null) {
                    pendingTimeoutTask.cancel(false);
                    pendingTimeoutTask = null;
                }
                pendingDeleteAction = null;
                pendingServer = null;
                pendingTimestamp = 0;
                return;
            }

            if (pendingTimeoutTask != null) {
                pendingTimeoutTask.cancel(false);
                pendingTimeoutTask = null;
            }

            // The server is copied out before the fields are cleared, because the delete methods
            // need it and the request must be gone before they run.
            if ("last".equals(pendingDeleteAction)) {
                MinecraftServer server = pendingServer;
                pendingDeleteAction = null;
                pendingServer = null;
                pendingTimestamp = 0;
                deleteLastBackup(server);
            } else if ("all".equals(pendingDeleteAction)) {
                MinecraftServer server = pendingServer;
                pendingDeleteAction = null;
                pendingServer = null;
                pendingTimestamp = 0;
                deleteAllBackups(server);
            }
        }
    }

    /**
     * Deletes the most recently modified non-favorite .zip in the current backup folder only. It
     * does not use getBackupTimestamp, so a renamed or copied file can count as newest. When every
     * archive is a favorite, nothing is deleted and players are told favorites are kept.
     */
    public static void deleteLastBackup(MinecraftServer server) {
        Path backupDir = getBackupDirectory(server);

        try (Stream<Path> stream = Files.list(backupDir)) {
            // reversed() puts the newest modification time first, so findFirst below yields the
            // latest non-favorite.
            List<Path> backups = stream.filter(path -> path.toString().endsWith(".zip"))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .toList();

            if (backups.isEmpty()) {
                broadcast(server, prefixWarning()
                        .append(Component.translatable("text.ar1backup.folder_empty")));
                return;
            }

            Path lastBackup = backups.stream()
                    .filter(p -> !p.getFileName().toString().startsWith("[Fav]"))
                    .findFirst()
                    .orElse(null);

            if (lastBackup == null) {
                broadcast(server, prefixWarning()
                        .append(Component.translatable("text.ar1backup.fav_backups_not_deleted")));
                return;
            }

            String fileName = lastBackup.getFileName().toString();
            try {
                Files.delete(lastBackup);
                broadcast(server, prefix(false)
                        .append(Component.translatable("text.ar1backup.last_deleted_with_name", fileName)));
            } catch (IOException e) {
                broadcast(server, prefix(true)
                        .append(Component.translatable("text.ar1backup.error_delete")));
            }

        } catch (IOException e) {
            // A listing failure, for example because the folder does not exist, is reported as an
            // empty folder rather than as an error.
            broadcast(server, prefixWarning()
                    .append(Component.translatable("text.ar1backup.folder_empty")));
        }
    }

    /**
     * Deletes every non-favorite .zip in the current backup folder. Individual delete failures are
     * skipped, and the all_deleted message is still sent, so it does not prove that every file is
     * gone.
     */
    public static void deleteAllBackups(MinecraftServer server) {
        Path backupDir = getBackupDirectory(server);

        try (Stream<Path> stream = Files.list(backupDir)) {
            List<Path> backups = stream.filter(file -> file.toString().endsWith(".zip"))
                    .toList();
            if (backups.isEmpty()) {
                broadcast(server, prefixWarning()
                        .append(Component.translatable("text.ar1backup.no_backups_to_delete")));
                return;
            }

            // Favorites are counted and kept, and one warning after the loop says they were
            // skipped.
            boolean hasFavorites = false;
            for (Path path : backups) {
                if (path.getFileName().toString().startsWith("[Fav]")) {
                    hasFavorites = true;
                } else {
                    try {
                        Files.delete(path);
                    } catch (IOException ignore) {
                        // Не удалось удалить — идём дальше, не прерывая цикл
                    }
                }
            }

            if (hasFavorites) {
                broadcast(server, prefixWarning()
                        .append(Component.translatable("text.ar1backup.fav_backups_not_deleted")));
            }

            broadcast(server, prefix(false)
                    .append(Component.translatable("text.ar1backup.all_deleted")));

        } catch (IOException e) {
            broadcast(server, prefix(true)
                    .append(Component.translatable("text.ar1backup.error_delete_all")));
        }
    }

    /**
     * Deletes non-favorite archives from every scanned folder whose root matches the given drive.
     * The root is compared with backslashes and colons removed, ignoring case, so a root of C:\
     * matches "c" or "C". On a Unix root "/" the drive argument would have to be "/".
     */
    public static void deleteAllBackupsOnDrive(MinecraftServer server, String drive) {
        Path gameDir = server.getServerDirectory().toAbsolutePath();
        List<Path> allBackups = getAllBackupFiles(gameDir);

        List<Path> toDelete = new ArrayList<>();
        for (Path p : allBackups) {
            Path root = p.getRoot();
            if (root == null) continue;
            // Only the root of each archive path decides the match, so archives in all three
            // scanned folders on that drive are included.
            String driveLetter = root.toString().replace("\\", "").replace(":", "");
            if (driveLetter.equalsIgnoreCase(drive)) {
                toDelete.add(p);
            }
        }

        if (toDelete.isEmpty()) {
            broadcast(server, prefix(true)
                    .append(Component.translatable("text.ar1backup.delete_all_drive_no_backups", drive)));
            return;
        }

        int deleted = 0;
        boolean hasFavorites = false;
        for (Path p : toDelete) {
            if (p.getFileName().toString().startsWith("[Fav]")) {
                hasFavorites = true;
                continue;
            }
            try {
                Files.delete(p);
                deleted++;
            } catch (IOException ignore) {
                // Не удалось удалить — идём дальше, не прерывая цикл
            }
        }

        if (deleted > 0) {
            broadcast(server, prefix(false)
                    .append(Component.translatable("text.ar1backup.delete_all_drive_success", deleted, drive)));
        }

        if (hasFavorites) {
            broadcast(server, prefixWarning()
                    .append(Component.translatable("text.ar1backup.fav_backups_not_deleted")));
        }
    }

    /**
     * Cancels a running backup from a command. It clears progressRunning so the packing loop
     * stops, pre-sets doneMessageSent so no completion title appears, interrupts and waits up to
     * five seconds for the worker, deletes the partial archive, then clears titles. Without a
     * running backup it replies with a failure and changes nothing.
     */
    public static void resetBackup(CommandSourceStack source) {
        if (!isBackupRunning.get()) {
            source.sendFailure(prefix(true)
                    .append(Component.translatable("text.ar1backup.reset_no_backup")));
            return;
        }

        // The loop also checks this flag, not just the interrupt, so the stop holds even if a
        // library call clears the thread's interrupt status.
        progressRunning.set(false);
        doneMessageSent.set(true);

        Thread backupThread = currentBackupThread;
        Path partialBackupPath = currentBackupPath;

        // The join gives the worker's finally block a chance to run first. If it times out, the
        // deletion below may race with the worker still writing.
        if (backupThread != null && backupThread.isAlive()) {
            backupThread.interrupt();
            try {
                backupThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The worker's finally block may already have deleted the file. exists plus deleteIfExists
        // makes a second attempt harmless.
        if (partialBackupPath != null && Files.exists(partialBackupPath)) {
            try {
                Files.deleteIfExists(partialBackupPath);
            } catch (IOException e) {
                ModLogger.warn("backup.log.warn.reset_failed_delete", partialBackupPath, e);
            }
        }

        MinecraftServer server = source.getServer();
        // Titles are cleared now and again at 100 and 200 ms, so a progress packet from a tick or
        // a server.execute that was already queued gets overwritten by a later clear.
        scheduler.execute(() -> {
            clearTitleForPlayers(server);
            scheduler.schedule(() -> {
                clearTitleForPlayers(server);
            }, 100, TimeUnit.MILLISECONDS);
            scheduler.schedule(() -> {
                clearTitleForPlayers(server);
            }, 200, TimeUnit.MILLISECONDS);
        });

        // Cleared here as well as in the worker's finally block, so a new backup can start even if
        // the worker did not finish within the join timeout.
        isBackupRunning.set(false);
        currentBackupThread = null;
        currentBackupPath = null;

        source.sendSuccess(() -> prefixWarning()
                .append(Component.translatable("text.ar1backup.reset_success")), false);
    }

    /**
     * Lists backups grouped by folder, scanning the same three folders as getAllBackupFiles but
     * resolving relative paths against the server directory. Each folder with archives gets a
     * header with its root and total size in MB, then one line per archive with favorite and
     * protected marks. The result is the number of archives, or 0 with a "no backups" reply.
     */
    public static int listBackups(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ModConfig config = AR1Backup.CONFIG;

        Path defaultDir = server.getServerDirectory().toAbsolutePath().resolve("backups");
        Path currentDir = getBackupDirectory(server);

        List<Path> dirsToScan = new ArrayList<>();
        if (Files.exists(defaultDir) && Files.isDirectory(defaultDir)) {
            dirsToScan.add(defaultDir);
        }
        if (!currentDir.equals(defaultDir) && Files.exists(currentDir) && Files.isDirectory(currentDir)) {
            dirsToScan.add(currentDir);
        }

        // 🔥 Кастомная папка, сохранённая в конфиге при режиме GAME_DIR
        if (config.backupStorageMode == ModConfig.BackupStorageMode.GAME_DIR &&
                config.customBackupPath != null && !config.customBackupPath.trim().isEmpty()) {
            // Unlike sanitizePath, this regex strips one leading and one trailing quote
            // independently, so "'abc" becomes abc, and control characters are not removed.
            String pathStr = config.customBackupPath.trim().replaceAll("^[\"']|[\"']$", "");
            Path customPath = Path.of(pathStr);
            if (!customPath.isAbsolute()) {
                customPath = server.getServerDirectory().toAbsolutePath().resolve(customPath);
            }
            if (!customPath.equals(defaultDir) && !customPath.equals(currentDir)
                    && Files.exists(customPath) && Files.isDirectory(customPath)) {
                dirsToScan.add(customPath);
            }
        }

        // No folder exists yet, which is a different case from folders that exist but hold no
        // archives, handled after the loop.
        if (dirsToScan.isEmpty()) {
            source.sendSuccess(() -> prefixWarning()
                    .append(Component.translatable("text.ar1backup.no_backups")), false);
            return 0;
        }

        long totalBytesAll = 0;
        int totalBackups = 0;

        for (Path dir : dirsToScan) {
            List<Path> files;
            try (Stream<Path> stream = Files.list(dir)) {
                // Favorites come first. Within each group, files are ordered newest first by
                // modification time, not by the date in the name.
                files = stream.filter(p -> p.toString().endsWith(".zip"))
                        .sorted((p1, p2) -> {
                            String n1 = p1.getFileName().toString();
                            String n2 = p2.getFileName().toString();
                            boolean fav1 = n1.startsWith("[Fav]");
                            boolean fav2 = n2.startsWith("[Fav]");

                            // Избранные всегда первыми
                            if (fav1 != fav2) {
                                return fav1 ? -1 : 1;
                            }

                            // Остальные – по дате изменения (новые в начале)
                            long time1 = p1.toFile().lastModified();
                            long time2 = p2.toFile().lastModified();
                            return Long.compare(time2, time1); // обратный порядок даты
                        })
                        .toList();
            } catch (IOException e) {
                source.sendSuccess(() -> prefix(true)
                        .append(Component.translatable("text.ar1backup.error_delete_all")), false);
                continue;
            }

            // A folder without archives prints no header and adds nothing to the totals.
            if (files.isEmpty()) continue;

            long dirBytes = 0;
            for (Path file : files) {
                try {
                    dirBytes += Files.size(file);
                } catch (IOException ignore) {
                    // Файл недоступен — пропускаем из подсчёта, но продолжаем цикл
                }
            }
            totalBytesAll += dirBytes;
            totalBackups += files.size();

            // Shows the root with backslashes removed, so C:\ prints as "C:".
            // deleteAllBackupsOnDrive also removes the colon, so users type the letter without it.
            String drive = dir.getRoot() != null ? dir.getRoot().toString().replace("\\", "") : "?";
            double dirSizeMb = dirBytes / (1024.0 * 1024.0);
            String formattedDirSize = String.format("%.2f", dirSizeMb);

            source.sendSuccess(() -> prefix(false)
                    .append(Component.translatable("text.ar1backup.list_group_header",
                            drive, formattedDirSize)), false);

            for (Path file : files) {
                String rawName = file.getFileName().toString();
                // Opens each archive with zip4j to test encryption, so listing costs one archive
                // open per file.
                boolean isProtected = isArchiveEncrypted(file);
                boolean isFav = rawName.startsWith("[Fav]");
                // "[Fav]" is five characters, so substring(5) drops exactly the marker and keeps
                // the rest of the name.
                String cleanName = isFav ? rawName.substring(5) : rawName;

                try {
                    long bytes = Files.size(file);
                    double sizeMb = bytes / (1024.0 * 1024.0);
                    String formattedSize = String.format("%.2f", sizeMb);

                    String key;
                    if (isProtected && isFav) {
                        key = "text.ar1backup.list_item_fav_protected";
                    } else if (isProtected) {
                        key = "text.ar1backup.list_item_size_protected";
                    } else if (isFav) {
                        key = "text.ar1backup.list_item_fav";
                    } else {
                        key = "text.ar1backup.list_item_size";
                    }

                    source.sendSuccess(() -> Component.translatable(key, cleanName, formattedSize), false);

                } catch (IOException e) {
                    // When the size cannot be read, the marks are built into the display string
                    // here, and a size-less translation key is used instead.
                    String displayName;
                    if (isProtected && isFav) {
                        displayName = "§3🛡 §6★ §f" + cleanName;
                    } else if (isProtected) {
                        displayName = "§3🛡 §f" + cleanName;
                    } else if (isFav) {
                        displayName = "§6★ §f" + cleanName;
                    } else {
                        displayName = "§f" + cleanName;
                    }
                    String key = isProtected ? "text.ar1backup.list_item_protected" : "text.ar1backup.list_item";
                    source.sendSuccess(() -> Component.translatable(key, displayName), false);
                }
            }
        }

        if (totalBackups == 0) {
            source.sendSuccess(() -> prefixWarning()
                    .append(Component.translatable("text.ar1backup.no_backups")), false);
            return 0;
        }

        double totalMb = totalBytesAll / (1024.0 * 1024.0);
        String formattedTotal = String.format("%.2f", totalMb);
        source.sendSuccess(() -> prefix(false)
                .append(Component.translatable("text.ar1backup.total_size", formattedTotal)), false);

        return totalBackups;
    }

    /**
     * Looks up an archive by bare file name across all scanned folders and replies with its
     * on-disk size, modification time, count of non-directory entries and absolute path. The file
     * count comes from the JDK zip reader. If that reader throws an IOException, zip4j lists the
     * headers instead, with the stored password set when the archive is encrypted.
     */
    public static void infoBackup(CommandSourceStack source, String filename) {
        MinecraftServer server = source.getServer();
        Path gameDir = server.getServerDirectory().toAbsolutePath();
        Path archivePath = findBackupFile(gameDir, filename);
        if (archivePath == null) {
            source.sendFailure(prefix(true)
                    .append(Component.translatable("text.ar1backup.info_not_found", filename)));
            return;
        }

        int fileCount;
        long totalSize;
        // The size reported is the archive's size on disk, not the uncompressed world size.
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(archivePath.toFile())) {
            fileCount = (int) zipFile.stream().filter(entry -> !entry.isDirectory()).count();
            totalSize = Files.size(archivePath);
        } catch (IOException zipError) {
            // Listing headers reads only the central directory, so the count works even when no
            // password is stored. If zip4j also fails, the error is reported with the
            // restore_error key and logged.
            try (ZipFile encryptedZip = new ZipFile(archivePath.toFile())) {
                if (encryptedZip.isEncrypted()) {
                    String password = PasswordManager.findPasswordForArchive(filename);
                    if (password != null && !password.isEmpty()) {
                        encryptedZip.setPassword(password.toCharArray());
                    }
                }
                List<FileHeader> headers = encryptedZip.getFileHeaders();
                fileCount = (int) headers.stream().filter(h -> !h.isDirectory()).count();
                totalSize = Files.size(archivePath);
            } catch (IOException encryptedError) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.restore_error", encryptedError.getMessage())));
                ModLogger.error("backup.log.error.restore_error", encryptedError);
                return;
            }
        }

        // The date is the file's modification time in the system zone, formatted dd.MM.yyyy
        // HH:mm:ss, and it shows "?" when the time cannot be read.
        String dateStr;
        try {
            dateStr = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                    .format(LocalDateTime.ofInstant(Files.getLastModifiedTime(archivePath).toInstant(), ZoneId.systemDefault()));
        } catch (IOException e) {
            dateStr = "?";
        }

        double sizeMb = totalSize / (1024.0 * 1024.0);
        String formattedSize = String.format("%.2f", sizeMb);
        // fileCount and dateStr are assigned in more than one branch, so they are not effectively
        // final. Copies are needed because the sendSuccess suppliers are lambdas.
        int finalFileCount = fileCount;
        String finalDateStr = dateStr;
        String finalPath = archivePath.toAbsolutePath().toString();

        source.sendSuccess(() -> prefix(false)
                .append(Component.translatable("text.ar1backup.info_header", filename)), false);
        source.sendSuccess(() -> Component.translatable("text.ar1backup.info_size", formattedSize), false);
        source.sendSuccess(() -> Component.translatable("text.ar1backup.info_date", finalDateStr), false);
        source.sendSuccess(() -> Component.translatable("text.ar1backup.info_files", finalFileCount), false);
        source.sendSuccess(() -> Component.translatable("text.ar1backup.info_path", finalPath), false);
    }

    /**
     * Only the mode changes, and customBackupPath stays in the config. getAllBackupFiles and
     * listBackups keep scanning that folder, so its archives stay visible after switching back.
     */
    public static void setBackupPathToGame(CommandSourceStack source) {
        ModConfig config = AR1Backup.CONFIG;
        config.backupStorageMode = ModConfig.BackupStorageMode.GAME_DIR;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        source.sendSuccess(() -> prefix(false)
                .append(Component.translatable("text.ar1backup.path.set_to_game")), false);
    }

    /**
     * Saves a custom backup folder and switches to CUSTOM mode. The input is sanitized, and empty
     * input or a string Path.of rejects is answered with path.invalid. The reply shows the
     * absolute folder after resolution, with relative paths resolved against the server directory.
     * The folder itself is created later, by validateBackupDirectory when a backup starts.
     */
    public static void setCustomBackupPath(CommandSourceStack source, String path) {
        MinecraftServer server = source.getServer();
        ModConfig config = AR1Backup.CONFIG;
        String cleaned = sanitizePath(path);

        if (cleaned.isEmpty()) {
            source.sendFailure(prefix(true)
                    .append(Component.translatable("text.ar1backup.path.invalid")));
            return;
        }

        try {
            Path validatedPath = Path.of(cleaned);
            // The config keeps Path's string form of the sanitized input, which is still relative
            // if the user typed a relative path. Resolution happens each time getBackupDirectory
            // is called.
            config.customBackupPath = validatedPath.toString();
            config.backupStorageMode = ModConfig.BackupStorageMode.CUSTOM;

            AutoConfig.getConfigHolder(ModConfig.class).save();

            // Re-resolving through getBackupDirectory means the reply shows exactly the folder
            // backups will use.
            Path absolutePath = getBackupDirectory(server);
            String absolutePathStr = absolutePath.toAbsolutePath().toString();

            source.sendSuccess(() -> prefix(false)
                    .append(Component.translatable("text.ar1backup.path.set_custom", absolutePathStr)), false);

        } catch (Exception e) {
            source.sendFailure(prefix(true)
                    .append(Component.translatable("text.ar1backup.path.invalid")));
        }
    }

    /**
     * Replies with the current mode and its folder. CUSTOM mode shows the raw configured string,
     * or ❌ when it is empty. GAME_DIR mode shows the absolute default folder under the server
     * directory.
     */
    public static void showBackupPathInfo(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ModConfig config = AR1Backup.CONFIG;
        String modeKey = config.backupStorageMode == ModConfig.BackupStorageMode.GAME_DIR
                ? "text.ar1backup.path.mode_game"
                : "text.ar1backup.path.mode_custom";
        String modeText = Component.translatable(modeKey).getString();

        MutableComponent message = prefix(false);

        // Reading customBackupPath here assumes it is non-null in CUSTOM mode. setCustomBackupPath
        // always writes a non-empty value.
        if (config.backupStorageMode == ModConfig.BackupStorageMode.CUSTOM) {
            String pathDisplay = config.customBackupPath.isEmpty()
                    ? "❌"
                    : config.customBackupPath;
            message.append(Component.translatable("text.ar1backup.path.show",
                    modeText, pathDisplay));
        } else {
            Path defaultDir = server.getServerDirectory().toAbsolutePath().resolve("backups");
            message.append(Component.translatable("text.ar1backup.path.show_game", modeText, defaultDir.toString()));
        }

        source.sendSuccess(() -> message, false);
    }

    // === Вспомогательные методы ===
    public static void restoreBackup(CommandSourceStack source, String filename, String targetName, boolean rewrite) {
        // Commands restore relative to the server directory and pass their source, so refusals and
        // results go back to the command sender as well as into lastRestoreErrorMessage.
        Path gameDir = source.getServer().getServerDirectory().toAbsolutePath();
        doRestore(gameDir, filename, targetName, rewrite, source.getServer(), source);
    }

    /**
     * Starts a restore without a command source, so outcomes reach callers only through the
     * restore futures and the lastRestore fields. The server argument may be null, in which case
     * no player messages or progress titles are sent.
     */
    public static void restoreBackupClient(Path gameDir, String filename, String targetName, boolean rewrite, MinecraftServer server) {
        if (server != null) {
            // This flag makes the restore wait for the server to stop, and it keeps
            // cancelCurrentOperations from interrupting the restore. It is cleared in the
            // restore's finally block, or below when the restore is refused before it starts.
            disconnectForRestore = true;  // Только серверная распаковка
        }
        doRestore(gameDir, filename, targetName, rewrite, server, null);
        if (!isRestoreRunning.get()) {
            disconnectForRestore = false;
        }
    }
    /**
     * Set by onServerStopped and cleared by onServerStarted. A restore started with
     * disconnectForRestore polls it for up to ten seconds before touching files.
     */
    private static volatile boolean serverFullyStopped = false;

    public static void onServerStopped() {
        serverFullyStopped = true;
    }

    public static void onServerStarted() {
        serverFullyStopped = false;
    }

    /**
     * Completed whenever a restore finishes or is refused. doRestore replaces it only once it is
     * done, so waiters that took it earlier are completed by the next run. It is null until the
     * first doRestore or prepareForRestore call.
     */
    private static volatile CompletableFuture<Void> restoreFuture;
    public static CompletableFuture<Void> getRestoreFuture() {
        return restoreFuture;
    }

    // ✅ Этап запуска восстановления
    private static volatile CompletableFuture<Void> restoreStartFuture = null;

    /**
     * Validates the request on the calling thread, then runs the restore on the
     * "AR1Backup-Restore" daemon thread. The checks run in order: archive lookup, a backup in
     * progress, and the compareAndSet on isRestoreRunning. Every refusal completes both local
     * futures before returning, so no waiter is left blocked.
     */
    private static void doRestore(Path gameDir, String filename, String targetName, boolean rewrite, MinecraftServer server, CommandSourceStack source) {
        // A still-pending future is reused, so a caller that got it from getRestoreFuture before
        // this call is released when this restore ends.
        if (restoreFuture == null || restoreFuture.isDone()) {
            restoreFuture = new CompletableFuture<>();
        }

        if (restoreStartFuture == null || restoreStartFuture.isDone()) {
            restoreStartFuture = new CompletableFuture<>();
        }

        // These local copies are completed in every exit path, even if prepareForRestore replaces
        // the static fields in the meantime. While a restore runs, the pending futures are its
        // own, so a request refused meanwhile completes fresh ones instead.
        final boolean restoreActive = isRestoreRunning.get();
        final CompletableFuture<Void> localRestoreFuture = restoreActive ? new CompletableFuture<>() : restoreFuture;
        final CompletableFuture<Void> localRestoreStartFuture = restoreActive ? new CompletableFuture<>() : restoreStartFuture;

        // The lookup is wrapped in a Throwable catch, so any runtime failure while scanning the
        // folders is logged and recorded. The message falls back to the exception's class name
        // when it has none, and the futures are completed instead of being left hanging.
        final Path archivePath;
        try {
            archivePath = findBackupFile(gameDir, filename);
        } catch (Throwable t) {
            ModLogger.error("backup.log.error.restore_error", t);
            lastRestoreErrorMessage = Component.literal(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            localRestoreStartFuture.complete(null);
            localRestoreFuture.complete(null);
            return;
        }

        if (archivePath == null) {
            if (source != null) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.restore_not_found", filename)));
            }
            localRestoreStartFuture.complete(null);
            localRestoreFuture.complete(null);
            return;
        }

        // A backup in progress blocks the restore. Refusals here record no
        // lastRestoreErrorMessage, so a client caller sees only a completed future with
        // lastRestoreSuccess unchanged.
        if (isBackupRunning.get()) {
            if (source != null) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.restore_blocked_by_backup")));
            }
            localRestoreStartFuture.complete(null);
            localRestoreFuture.complete(null);
            return;
        }

        // Claiming the slot is the last check, so every earlier refusal leaves the flag untouched.
        // From here on, only the thread's finally block, or an outside reset, releases it.
        if (!isRestoreRunning.compareAndSet(false, true)) {
            if (source != null) {
                source.sendFailure(prefix(true)
                        .append(Component.translatable("text.ar1backup.restore_already_running")));
            }
            localRestoreStartFuture.complete(null);
            localRestoreFuture.complete(null);
            return;
        }

        // Counters are zeroed before the thread starts, so getRestorePercent reads 0 right away
        // instead of a previous run's values.
        restoreTotalFiles.set(0);
        restoreProcessedFiles.set(0);

        // All file work happens on this thread. Each early return after the slot is claimed sets
        // lastRestoreErrorMessage, and the finally block always releases the slot and completes
        // the futures.
        Thread restoreThread = new Thread(() -> {
            AtomicReference<ScheduledFuture<?>> progressFutureRef = new AtomicReference<>();
            Path targetWorldDir = null;
            boolean isEncrypted = false;
            ZipFile encryptedZip = null;
            // Папку мира удаляем при сбое, только если распаковка в неё уже началась
            boolean extractionStarted = false;

            restoreTotalFiles.set(0);
            restoreProcessedFiles.set(0);
            lastRestoreErrorMessage = null;
            lastRestoreSuccess = false;

            try {
                // The start future is completed before the wait for the server to stop, so
                // anything that waits for the restore to begin is released before the wait below,
                // which depends on the server stopping.
                if (!localRestoreStartFuture.isDone()) {
                    localRestoreStartFuture.complete(null);
                }
                // Polls every 200 ms for up to 10 seconds until onServerStopped is seen, then
                // pauses 2 seconds more. An interrupt ends the poll early and is re-set, so the
                // next sleep throws at once, and the first interrupt check in the extraction loop
                // fails the restore.
                if (disconnectForRestore) {
                    long waitStart = System.currentTimeMillis();
                    while (!serverFullyStopped && System.currentTimeMillis() - waitStart < 10000) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                List<String> entryNames;
                // The JDK reader lists plain archives. If it throws, the archive is reopened with
                // zip4j, and the original exception is rethrown when zip4j says it is not
                // encrypted.
                try (java.util.zip.ZipFile normalZip = new java.util.zip.ZipFile(archivePath.toFile())) {
                    entryNames = normalZip.stream()
                            .filter(entry -> !entry.isDirectory())
                            .map(ZipEntry::getName)
                            .toList();
                } catch (IOException e) {
                    // This zip4j handle stays open for the rest of the restore, because the size
                    // check and the extraction loop reuse it with the password already set. The
                    // finally block closes it.
                    encryptedZip = new ZipFile(archivePath.toFile());
                    if (!encryptedZip.isEncrypted()) {
                        throw e;
                    }
                    isEncrypted = true;
                    // The password is looked up by the archive's file name. A missing or empty
                    // entry fails the restore before anything on disk is touched.
                    String password = PasswordManager.findPasswordForArchive(filename);
                    if (password == null || password.isEmpty()) {
                        if (source != null) {
                            source.sendFailure(prefix(true)
                                    .append(Component.translatable("text.ar1backup.error.password_not_found")));
                        }
                        lastRestoreErrorMessage = Component.translatable("text.ar1backup.error.password_not_found");
                        return;
                    }
                    encryptedZip.setPassword(password.toCharArray());
                    entryNames = encryptedZip.getFileHeaders().stream()
                            .filter(header -> !header.isDirectory())
                            .map(AbstractFileHeader::getFileName)
                            .toList();
                }

                // An archive with only directory entries, or none, is refused, which also keeps
                // entryNames.get(0) below safe.
                if (entryNames.isEmpty()) {
                    if (source != null) {
                        source.sendFailure(prefix(true)
                                .append(Component.translatable("text.ar1backup.restore_empty")));
                    }
                    lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_empty");
                    return;
                }

                restoreTotalFiles.set(entryNames.size());
                restoreProcessedFiles.set(0);

                // Detects archives made with wrapInWorldFolder. The text up to and including the
                // first entry's first slash is taken, and if every entry starts with it, that
                // folder is stripped during extraction and reused as the world name. For example,
                // MyWorld/level.dat and MyWorld/region/r.0.0.mca give the prefix "MyWorld/". A
                // first entry without a slash means no wrapping.
                String commonPrefix = null;
                boolean wrapped = false;
                String first = entryNames.get(0);
                int slashIndex = first.indexOf('/');
                if (slashIndex != -1) {
                    String prefix = first.substring(0, slashIndex + 1);
                    boolean allMatch = entryNames.stream().allMatch(name -> name.startsWith(prefix));
                    if (allMatch) {
                        commonPrefix = prefix;
                        wrapped = true;
                    }
                }

                // A saves folder, as in a client game directory, receives the world. Otherwise the
                // world folder is created directly in the game directory, as on a dedicated
                // server.
                Path worldsDir = gameDir.resolve("saves");
                if (!Files.isDirectory(worldsDir)) {
                    worldsDir = gameDir;
                }

                String worldFolderName;
                // An explicit target name only has Windows-forbidden characters replaced, and
                // spaces are kept. Without one, the name comes from the wrapper folder or the file
                // name minus .zip, passes through cleanWorldName and gets the translated restore
                // suffix. For example, My_World plus a date block with .zip becomes "My World"
                // plus the suffix.
                if (targetName != null) {
                    worldFolderName = targetName.replaceAll("[\\\\/:*?\"<>|]", "_");
                } else {
                    String base;
                    if (wrapped) {
                        base = commonPrefix.substring(0, commonPrefix.length() - 1);
                    } else {
                        base = filename.replaceFirst("\\.zip$", "");
                    }
                    // The translation is resolved on this side, so the suffix is whatever text the
                    // running environment gives for the key.
                    base = cleanWorldName(base);
                    String suffix = Component.translatable("text.ar1backup.restore_suffix").getString();
                    worldFolderName = base + suffix;
                }

                // Compares the folder name with the running server's level name. The refusal
                // applies only when rewrite would delete an existing folder of that name.
                if (server != null && rewrite &&
                        worldFolderName.equals(server.getWorldData().getLevelName())) {
                    if (!allowActiveWorldRewrite) {
                        if (source != null) {
                            source.sendFailure(prefix(true)
                                    .append(Component.translatable("text.ar1backup.restore_active_world")));
                        }
                        lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_active_world");
                        return;
                    }
                }

                targetWorldDir = worldsDir.resolve(worldFolderName).normalize();
                // An empty, "." or ".." folder name resolves to worldsDir itself or above it once
                // normalized, and is refused here, before anything is deleted or extracted.
                if (targetWorldDir.equals(worldsDir.normalize()) || targetWorldDir.getParent() == null ||
                        !targetWorldDir.getParent().equals(worldsDir.normalize())) {
                    if (source != null) {
                        source.sendFailure(prefix(true)
                                .append(Component.translatable("text.ar1backup.restore_invalid_path")));
                    }
                    lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_invalid_path");
                    return;
                }

                // An existing folder is kept unless rewrite is set. With rewrite, free space is
                // checked, and then the old folder is deleted before extraction, so it is gone
                // even if extraction fails afterwards.
                if (Files.exists(targetWorldDir)) {
                    if (!rewrite) {
                        if (source != null) {
                            source.sendFailure(prefix(true)
                                    .append(Component.translatable("text.ar1backup.restore_exists", worldFolderName)));
                        }
                        lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_exists", worldFolderName);
                        return;
                    } else {
                        // ✅ ПРОВЕРКА МЕСТА ДЛЯ РАСПАКОВКИ
                        try {
                            // Space counts as enough when usable space plus the old world's size
                            // covers the uncompressed size plus a 500 MB margin. For example, a 2
                            // GB archive, a 1 GB old world and 1.2 GB free give 2.2 GB, below 2.5
                            // GB, so the restore is refused. An I/O error skips the check and
                            // continues.
                            long uncompressedSize = getArchiveUncompressedSize(archivePath, isEncrypted, encryptedZip);
                            long oldWorldSize = getDirectorySize(targetWorldDir);
                            long usableNow = Files.getFileStore(worldsDir).getUsableSpace();
                            long availableAfterDelete = usableNow + oldWorldSize;
                            // 500 × 1024 × 1024 = 524288000 bytes. The long literal keeps the
                            // product in long arithmetic.
                            final long SAFETY_MARGIN = 500L * 1024 * 1024; // 500 МБ
                            if (availableAfterDelete < uncompressedSize + SAFETY_MARGIN) {
                                if (source != null) {
                                    source.sendFailure(prefix(true)
                                            .append(Component.translatable("text.ar1backup.restore_not_enough_space")));
                                }
                                lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_not_enough_space");
                                return;
                            }
                        } catch (IOException e) {
                            ModLogger.warn("backup.log.warn.restore_space_check_failed", e);
                        }
                        try {
                            // A failed deletion ends the restore before extractionStarted is set,
                            // so the finally block does not try to delete the remains as well.
                            deleteDirectory(targetWorldDir);
                            if (source != null) {
                                source.sendSuccess(() -> prefix(false)
                                        .append(Component.translatable("text.ar1backup.restore_rewrite", worldFolderName)), false);
                            }
                        } catch (IOException e) {
                            if (source != null) {
                                source.sendFailure(prefix(true)
                                        .append(Component.translatable("text.ar1backup.restore_delete_error", e.getMessage())));
                            }
                            lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_error_generic");
                            return;
                        }
                    }
                }

                // The local processedFiles drives the tick percentage. The local flag lets this
                // restore stop its own ticks without touching the backup's progressRunning.
                AtomicInteger processedFiles = new AtomicInteger(0);
                AtomicBoolean restoreProgressRunning = new AtomicBoolean(true);
                restoreDoneMessageSent.set(false);

                if (AR1Backup.CONFIG.showBackupProgress) {
                    // entryNames is non-empty at this point, so the tick's division by totalFiles
                    // cannot be by zero.
                    int totalFiles = entryNames.size();
                    if (server != null) {
                        sendRestoreProgress(server, 0, false);
                    }
                    try {
                        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> {
                            if (!restoreProgressRunning.get()) return;
                            int current = processedFiles.get();
                            // ВЫЧИСЛЯЕМ ПРОЦЕНТ НА ОСНОВЕ current и totalFiles
                            int percent = current * 100 / totalFiles;
                            // Without a server, the tick only mirrors the count for
                            // getRestorePercent, and no titles are sent.
                            restoreProcessedFiles.set(current); // ← ЭТО ВАЖНО для GUI
                            if (server != null) {
                                ProgressTextAnimator.tickProgressLevel(percent,
                                        level -> sendRestoreProgress(server, ProgressTextAnimator.getLevelPercent(level), false)
                                );
                            }
                        }, 0, 50, TimeUnit.MILLISECONDS);
                        progressFutureRef.set(future);
                    } catch (RejectedExecutionException e) {
                        ModLogger.warn("backup.log.warn.scheduler_stopped");
                    }
                }

                // === ЕДИНЫЙ ЦИКЛ РАСПАКОВКИ ===
                extractionStarted = true;
                // extractionStarted is set just before this line, so even a failure to create the
                // folder sends the finally block into cleaning up whatever exists.
                Files.createDirectories(targetWorldDir);
                if (!isEncrypted) {
                    try (java.util.zip.ZipFile extractZip = new java.util.zip.ZipFile(archivePath.toFile())) {
                        for (String entryName : entryNames) {
                            // Checked once per entry. A cancellation turns into an IOException so
                            // it takes the same error path, with title clearing and a recorded
                            // message, as a read failure.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IOException(Component.translatable("text.ar1backup.error.restore_interrupted").getString());
                            }
                            // When the archive is wrapped, every name is relative to the target
                            // world folder after the prefix is stripped. An entry that consisted
                            // only of the prefix ends up empty and is skipped.
                            String targetEntryName = wrapped ? entryName.substring(commonPrefix.length()) : entryName;
                            if (targetEntryName.isEmpty()) continue;

                            // Every write goes through resolveEntryPath, so an entry name
                            // containing ".." or an absolute path throws and aborts the restore
                            // before anything is written outside the target folder.
                            Path targetFile = resolveEntryPath(targetWorldDir, targetEntryName);
                            Files.createDirectories(targetFile.getParent());

                            try (InputStream in = extractZip.getInputStream(extractZip.getEntry(entryName))) {
                                // REPLACE_EXISTING lets a later entry with the same name overwrite
                                // an earlier one instead of failing with
                                // FileAlreadyExistsException.
                                Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
                            }
                            processedFiles.incrementAndGet(); // ← обновляем счётчик

                            restoreProcessedFiles.incrementAndGet(); // ← для GUI
                        }
                    }
                } else {
                    // The try-with-resources closes the zip4j handle after extraction. The finally
                    // block's close on the same object handles the paths that never reach this
                    // point.
                    try (ZipFile zf = encryptedZip) { // encryptedZip уже инициализирован с паролем
                        for (String entryName : entryNames) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IOException(Component.translatable("text.ar1backup.error.restore_interrupted").getString());
                            }
                            String targetEntryName = wrapped ? entryName.substring(commonPrefix.length()) : entryName;
                            if (targetEntryName.isEmpty()) continue;

                            Path targetFile = resolveEntryPath(targetWorldDir, targetEntryName);
                            Files.createDirectories(targetFile.getParent());

                            try (InputStream in = zf.getInputStream(zf.getFileHeader(entryName))) {
                                Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
                            }
                            processedFiles.incrementAndGet(); // ← обновляем счётчик
                            restoreProcessedFiles.incrementAndGet(); // ← для GUI
                        }
                    }
                }

                // === ЗАВЕРШЕНИЕ ПРОГРЕССА ===
                if (restoreProgressRunning.get()) {
                    // Ticks stop before the final frames, so a late tick cannot overwrite the
                    // completion title.
                    ScheduledFuture<?> pf = progressFutureRef.get();
                    if (pf != null && !pf.isDone()) pf.cancel(false);
                    restoreProgressRunning.set(false);
                }
                // ПОСЛЕ УСПЕШНОЙ РАСПАКОВКИ:
                if (AR1Backup.CONFIG.showBackupProgress && server != null) {
                    // The remaining animation levels are shown first, then the done title, which
                    // sendRestoreProgress sends once and clears after 500 ms.
                    ProgressTextAnimator.finishProgressLevels(level ->
                            sendRestoreProgress(server, ProgressTextAnimator.getLevelPercent(level), false)
                    );
                    sendRestoreProgress(server, 100, true);
                }

                // Распаковка успешно завершена
                lastRestoreSuccess = true;

                // With a command source, the sender gets a direct reply, and the restore_exit
                // notice is broadcast straight through the player list, so it ignores
                // showChatMessages. Without a source, both messages go through broadcast, which
                // the chat setting can suppress.
                if (source != null) {
                    source.sendSuccess(() -> prefix(false)
                            .append(Component.translatable("text.ar1backup.restore_success",
                                    filename, worldFolderName)), false);

                    if (AR1Backup.CONFIG.saveDebugLog && server != null) {
                        broadcast(server, prefix(false).append(
                                Component.translatable("text.ar1backup.log_written")));
                    }
                    if (server != null) {
                        // Queued on the server thread because the player list must not be touched
                        // from the restore thread.
                        server.execute(() -> {
                            server.getPlayerList().broadcastSystemMessage(
                                    Component.translatable("text.ar1backup.restore_exit"), false);
                        });
                    }
                } else if (server != null) {
                    // This branch runs for restoreBackupClient with a server, and sends the
                    // success and exit notices to all players instead of a single sender.
                    broadcast(server, prefix(false)
                            .append(Component.translatable("text.ar1backup.restore_success",
                                    filename, worldFolderName)));
                    broadcast(server, prefix(false)
                            .append(Component.translatable("text.ar1backup.restore_exit")));
                }
            } catch (IOException e) {
                // ✅ ЕДИНЫЙ БЛОК ОШИБКИ
                // ✅ СБРОС ФЛАГА КОНЦА НА НАЧАЛЕ ЛЮБОЙ ОШИБКИ
                restoreDoneMessageSent.set(false);

                // ✅ ОСТАНАВЛИВАЕМ ПРОГРЕСС-БАР И ОЧИЩАЕМ ТАЙТЛ
                ScheduledFuture<?> pf = progressFutureRef.get();
                // Stops the ticks, clears titles and records the error. The done flag was reset
                // above so a later restore can send its completion title again.
                if (pf != null && !pf.isDone()) pf.cancel(false);
                if (server != null) {
                    scheduler.execute(() -> clearTitleForPlayers(server));
                }

                // A null exception message becomes an empty argument, so the translation never
                // receives null.
                lastRestoreErrorMessage = Component.translatable("text.ar1backup.restore_error",
                        e.getMessage() == null ? "" : e.getMessage());

                // An interrupted restore records the error, but the sender is not messaged, since
                // whoever interrupted it is already handling the cancellation.
                if (source != null && !Thread.currentThread().isInterrupted()) {
                    source.sendFailure(prefix(true)
                            .append(Component.translatable("text.ar1backup.restore_error",
                                    e.getMessage() == null ? "" : e.getMessage())));
                }
            } catch (Throwable t) {
                // Any other failure, such as a runtime exception from zip4j, is only logged and
                // recorded, and no chat message is sent.
                ModLogger.error("backup.log.error.restore_error", t);
                lastRestoreErrorMessage = Component.literal(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            } finally {
                // The finally block runs for every outcome, including early returns. It stops
                // ticks, clears titles, releases the restore slot, clears disconnectForRestore,
                // closes zip4j, removes a half-extracted folder and completes this call's futures.
                ScheduledFuture<?> pf = progressFutureRef.get();
                if (pf != null && !pf.isDone()) {
                    pf.cancel(false);
                }
                if (server != null) {
                    scheduler.execute(() -> clearTitleForPlayers(server));
                }

                // The slot is released before the futures complete, so a caller woken by the
                // future can start another restore at once.
                isRestoreRunning.set(false);
                currentRestoreThread = null;
                disconnectForRestore = false;

                // The handle also exists when the JDK reader failed and the archive was not
                // encrypted, because it was opened just to check. Closing it here covers that
                // case.
                if (encryptedZip != null) {
                    try {
                        encryptedZip.close();
                    } catch (IOException ignored) {
                    }
                }

                // A folder is removed only if this run started extracting and did not succeed.
                // Refusals earlier in the run never delete a folder they did not create.
                if (extractionStarted && !lastRestoreSuccess && targetWorldDir != null && Files.exists(targetWorldDir)) {
                    try {
                        deleteDirectory(targetWorldDir);
                        ModLogger.warn("backup.log.warn.restore_partial_delete", targetWorldDir);
                    } catch (IOException ignore) {
                        // Ошибка удаления частично распакованной папки — игнорируем
                    }
                }
                // ✅ БЕЗОПАСНОЕ ЗАВЕРШЕНИЕ ОЖИДАНИЙ (в любой ситуации)
                if (localRestoreStartFuture != null && !localRestoreStartFuture.isDone()) {
                    // Both futures are completed here on every exit of the thread, even one caused
                    // by an unexpected Throwable, so waiters are always released.
                    localRestoreStartFuture.complete(null);
                }
                if (localRestoreFuture != null && !localRestoreFuture.isDone()) {
                    localRestoreFuture.complete(null);
                }
            }
        });
        // Published before start, so cancelCurrentOperations and shutdown can reach the thread as
        // soon as it exists.
        currentRestoreThread = restoreThread;
        restoreThread.setName("AR1Backup-Restore");
        // A priority failure is ignored, so the restore still runs at the default priority.
        try {
            restoreThread.setPriority(AR1Backup.CONFIG.backupThreadPriority.getValue());
        } catch (Throwable ignore) {
        }
        restoreThread.setDaemon(true);
        restoreThread.start();
    }

    // БЫСТРЫЙ РАСЧЁТ ПРОЦЕНТОВ
    public static int getRestorePercent() {
        // Returns 0 before the total is known. Otherwise it gives processed × 100 / total, rounded
        // down and capped at 100. For example, 45 of 300 entries gives 15.
        if (restoreTotalFiles.get() == 0) return 0;
        return Math.min(100, restoreProcessedFiles.get() * 100 / restoreTotalFiles.get());
    }

    /**
     * Resets all restore state and installs fresh futures for the next run. It does not stop a
     * running restore thread, but it forces isRestoreRunning false and drops the thread reference.
     * A running restore keeps its local future copies, so it still completes the futures its own
     * callers hold.
     */
    public static void prepareForRestore() {
        isRestoreRunning.set(false);
        currentRestoreThread = null;
        restoreProcessedFiles.set(0);
        restoreTotalFiles.set(0);
        lastRestoreSuccess = false;
        lastRestoreErrorMessage = null;

        // Earlier waiters keep the old futures, which the next restore reuses only if they are
        // still pending.
        restoreFuture = new CompletableFuture<>();
        restoreStartFuture = new CompletableFuture<>();
    }

    /**
     * Stops the current work for a world shutdown or similar. It stops progress, interrupts the
     * backup and waits up to two seconds for it, and does the same for a restore unless
     * disconnectForRestore marks it as one that must outlive the server. It then drops any pending
     * delete request.
     */
    public static void cancelCurrentOperations() {
        ModLogger.info("backup.log.info.cancel_operations");

        progressRunning.set(false);

        // The field is read once into a local, because the worker's finally block may null it
        // between the check and the interrupt.
        Thread backupThread = currentBackupThread;
        if (backupThread != null && backupThread.isAlive()) {
            backupThread.interrupt();
            try {
                backupThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        Thread restoreThread = currentRestoreThread;
        // Only a restore not tied to a client disconnect is interrupted. The other kind is waiting
        // for the server to stop and must keep running.
        if (restoreThread != null && restoreThread.isAlive() && !disconnectForRestore) {
            // ⚠️ ТОЛЬКО если это НЕ клиентское восстановление (disconnectForRestore = false)
            restoreThread.interrupt();
            try {
                restoreThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The flags are cleared even if the joins timed out and the threads are still alive. A
        // restore left running for a client disconnect keeps its flag and thread.
        isBackupRunning.set(false);
        if (!disconnectForRestore) {
            isRestoreRunning.set(false);
            currentRestoreThread = null;
        }
        currentBackupThread = null;
        currentBackupPath = null;

        // Dropping the pending request under the lock also cancels its timer, so no timeout
        // message fires after the operations were cancelled.
        synchronized (pendingLock) {
            if (pendingTimeoutTask != null) {
                pendingTimeoutTask.cancel(false);
                pendingTimeoutTask = null;
            }
            pendingDeleteAction = null;
            pendingServer = null;
            pendingTimestamp = 0L;
        }
    }

    /**
     * Final shutdown. The scheduler is stopped for good, because a shut-down executor cannot be
     * restarted and the field is final, so later schedule calls throw RejectedExecutionException.
     * The workers are interrupted without waiting, and the static restore futures are completed to
     * release waiters.
     */
    public static void shutdown() {
        if (!scheduler.isShutdown()) {
            // shutdownNow also interrupts a running tick and discards queued tasks such as pending
            // title clears and delete timeouts.
            scheduler.shutdownNow();
        }
        if (currentBackupThread != null && currentBackupThread.isAlive()) {
            currentBackupThread.interrupt();
        }
        if (currentRestoreThread != null && currentRestoreThread.isAlive()) {
            currentRestoreThread.interrupt();
        }
        // complete() has no effect on a future that is already done, so calling it here is
        // harmless when the restore already finished.
        if (restoreStartFuture != null) restoreStartFuture.complete(null);
        if (restoreFuture != null) restoreFuture.complete(null);
        ModLogger.info("backup.log.info.shutdown");
    }
}
