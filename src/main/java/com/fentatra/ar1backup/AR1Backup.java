/*
 * Sets up the backup mod: it loads and normalises the TOML config, registers the /backup command
 * tree, and hooks server lifecycle and tick events, passing every real action to BackupManager.
 * Automatic backups run in one of two modes, chosen by backupWhilePaused. One is a wall-clock task
 * on BackupManager.scheduler that checks once a second. The other is a tick counter that only
 * advances while the server ticks. The static fields CONFIG, lastAutoBackupCheck, tickCounter and
 * autoBackupTask are shared by these callbacks. onInitialize must run first, because the handlers
 * read CONFIG when they are invoked.
 */
package com.fentatra.ar1backup;

import com.fentatra.ar1backup.config.ModConfig;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.Toml4jConfigSerializer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public class AR1Backup implements ModInitializer {
    public static final String MOD_ID = "ar1-backup";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Assigned in onInitialize and read afresh by the commands and both auto-backup modes on each
     * use, so it is null until initialisation has run.
     */
    public static ModConfig CONFIG;

    /**
     * Wall-clock time of the last backup started by the scheduler task. It is set when the class
     * loads and never reset on stop, so the first scheduled backup waits one full interval
     * measured from that moment.
     */
    private static long lastAutoBackupCheck = System.currentTimeMillis();
    /**
     * Ticks counted since the last tick-mode backup; the SERVER_STOPPING handler resets it to
     * zero.
     */
    private static long tickCounter = 0;
    /**
     * 20 ticks per second × 60 = 1200, the nominal tick rate; when the server runs slower, a
     * tick-mode interval lasts longer in real time.
     */
    private static final long TICKS_PER_MINUTE = 20 * 60;

    /**
     * Handle of the repeating wall-clock task, kept so a restart of the scheduler or a server stop
     * can cancel it.
     */
    private static ScheduledFuture<?> autoBackupTask;

    /**
     * Takes the root of every backup file and removes backslashes and colons, so a root such as
     * "D:\" becomes "D", the form offered as the drive suggestion; paths without a root are
     * skipped and the set drops duplicates.
     */
    private static Set<String> getDrivesWithBackups(MinecraftServer server) {
        Path gameDir = server.getServerDirectory().toAbsolutePath();
        List<Path> allBackups = BackupManager.getAllBackupFiles(gameDir);
        Set<String> drives = new HashSet<>();
        for (Path p : allBackups) {
            Path root = p.getRoot();
            if (root != null) {
                String drive = root.toString().replace("\\", "").replace(":", "");
                drives.add(drive);
            }
        }
        return drives;
    }

    /**
     * Cancels a previous task that is still pending, without interrupting a running check, so only
     * one ticker remains. It then runs a check every second, starting after one second. Each run
     * returns early if the server has stopped or auto backups are off, and otherwise starts a
     * backup once the elapsed clock time reaches the interval. Because it uses the clock rather
     * than ticks, it keeps firing while the server is not ticking.
     */
    private static void startAutoBackupScheduler(MinecraftServer server) {
        if (autoBackupTask != null && !autoBackupTask.isDone()) {
            autoBackupTask.cancel(false);
        }
        autoBackupTask = BackupManager.scheduler.scheduleAtFixedRate(() -> {
            if (server.isStopped() || !CONFIG.autoBackupEnabled) return;
            long now = System.currentTimeMillis();
            // The long literal keeps the multiplication in long arithmetic; for example, 30
            // minutes gives 1,800,000 ms.
            long intervalMillis = CONFIG.backupIntervalMinutes * 60_000L;
            if (now - lastAutoBackupCheck >= intervalMillis) {
                // The timestamp is taken before the backup starts, so the next interval is
                // measured from the start and not from completion.
                lastAutoBackupCheck = now;
                BackupManager.startBackup(server, false);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onInitialize() {
        // Registration or reading can throw a RuntimeException for a malformed file. The catch
        // block then deletes the file and registers and reads again.
        try {
            AutoConfig.register(ModConfig.class, Toml4jConfigSerializer::new);
            CONFIG = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

            // A non-empty custom path goes through sanitizePath, its backslashes become forward
            // slashes, and the result is saved back so the file on disk holds the normalised form.
            if (CONFIG.customBackupPath != null && !CONFIG.customBackupPath.isEmpty()) {
                CONFIG.customBackupPath = BackupManager.sanitizePath(CONFIG.customBackupPath).replace("\\", "/");
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        } catch (RuntimeException e) {
            // The broken file is removed so the second load below starts without it; a failed
            // delete is only logged and loading goes ahead anyway.
            LOGGER.error("Не удалось загрузить конфиг, пересоздаём с настройками по умолчанию", e);

            Path configPath = FabricLoader.getInstance().getConfigDir().resolve("ar1-backup.toml");
            try {
                Files.deleteIfExists(configPath);
            } catch (IOException ex) {
                LOGGER.error("Не удалось удалить повреждённый конфиг", ex);
            }

            AutoConfig.register(ModConfig.class, Toml4jConfigSerializer::new);
            CONFIG = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

            if (CONFIG.customBackupPath != null && !CONFIG.customBackupPath.isEmpty()) {
                CONFIG.customBackupPath = BackupManager.sanitizePath(CONFIG.customBackupPath).replace("\\", "/");
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }

        // The delete, restore, path and reset branches require gamemaster permission, which also
        // covers delete confirm; start, list and info have no requires check. Every executes
        // returns 1 except list, which returns the value from listBackups.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                dispatcher.register(literal("backup")
                        .then(literal("start")
                                .executes(ctx -> {
                                    BackupManager.startBackup(ctx.getSource().getServer(), true);
                                    return 1;
                                })
                        )
                        .then(
                                literal("delete")
                                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                        .then(literal("last")
                                                .executes(ctx -> {
                                                    // With confirmDeletion on, this call only asks for
                                                    // confirmation through the source, and deletion then
                                                    // waits for /backup delete confirm; with it off, the
                                                    // last backup is deleted at once.
                                                    if (CONFIG.confirmDeletion) {
                                                        BackupManager.deleteLastBackupWithConfirm(ctx.getSource());
                                                    } else {
                                                        BackupManager.deleteLastBackup(ctx.getSource().getServer());
                                                    }
                                                    return 1;
                                                })
                                        ).then(
                                                literal("all")
                                                        .executes(ctx -> {
                                                            // Same confirmation split as delete last; the drive
                                                            // variant below always deletes directly, whatever
                                                            // confirmDeletion says.
                                                            if (CONFIG.confirmDeletion) {
                                                                BackupManager.deleteAllBackupsWithConfirm(ctx.getSource());
                                                            } else {
                                                                BackupManager.deleteAllBackups(ctx.getSource().getServer());
                                                            }
                                                            return 1;
                                                        }).then(
                                                                argument("drive", StringArgumentType.word())
                                                                        .suggests((ctx, builder) -> {
                                                                            // Suggestions are rebuilt on every completion
                                                                            // request by scanning all backup files.
                                                                            Set<String> drives = getDrivesWithBackups(ctx.getSource().getServer());
                                                                            drives.forEach(builder::suggest);
                                                                            return builder.buildFuture();
                                                                        })
                                                                        .executes(ctx -> {
                                                                            String drive = StringArgumentType.getString(ctx, "drive");
                                                                            BackupManager.deleteAllBackupsOnDrive(ctx.getSource().getServer(), drive);
                                                                            return 1;
                                                                        })
                                                        )
                                        ).then(
                                                literal("confirm")
                                                        .executes(ctx -> {
                                                            BackupManager.confirmDelete(ctx.getSource());
                                                            return 1;
                                                        })
                                        )
                        )
                        .then(literal("list")
                                .executes(ctx -> BackupManager.listBackups(ctx.getSource()))
                        )
                        .then(
                                literal("restore")
                                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                        .then(argument("filename", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> {
                                                    // greedyString takes the rest of the input, so the
                                                    // text after the builder start may contain a space.
                                                    // Once it does, only the " -r" flag is offered, and
                                                    // only while the text after the space is a prefix of
                                                    // "-r". For example, "w.zip -" suggests "w.zip -r",
                                                    // "w.zip " also suggests it because every string
                                                    // starts with "", and "w.zip x" suggests nothing.
                                                    // Before any space, backup file names are offered
                                                    // newest first by last-modified time.
                                                    String fullInput = ctx.getInput();
                                                    int start = builder.getStart();
                                                    String currentArg = fullInput.substring(start);

                                                    if (currentArg.contains(" ")) {
                                                        int spaceIndex = currentArg.indexOf(' ');
                                                        String beforeSpace = currentArg.substring(0, spaceIndex);
                                                        String afterSpace = currentArg.substring(spaceIndex + 1);
                                                        if ("-r".startsWith(afterSpace)) {
                                                            builder.suggest(beforeSpace + " -r");
                                                        }
                                                    } else {
                                                        Path gameDir = ctx.getSource().getServer().getServerDirectory().toAbsolutePath();
                                                        List<Path> allBackups = BackupManager.getAllBackupFiles(gameDir);
                                                        List<String> suggestions = allBackups.stream()
                                                                .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                                                                .map(p -> p.getFileName().toString())
                                                                .toList();
                                                        suggestions.forEach(builder::suggest);
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    // Only a trailing " -r" counts as the rewrite flag.
                                                    // Those three characters are cut off and the rest
                                                    // trimmed, so "w.zip -r" becomes "w.zip" with
                                                    // rewrite true; a "-r" anywhere else stays part of
                                                    // the name.
                                                    String full = StringArgumentType.getString(ctx, "filename");
                                                    boolean rewrite = false;
                                                    if (full.endsWith(" -r")) {
                                                        rewrite = true;
                                                        full = full.substring(0, full.length()-3).trim();
                                                    }
                                                    BackupManager.restoreBackup(ctx.getSource(), full, null, rewrite);
                                                    return 1;
                                                })
                                        )
                        )
                        .then(
                                literal("info")
                                        .then(argument("filename", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> {
                                                    // Names are ordered newest first: the comparator
                                                    // looks up each name's path and negates its
                                                    // lastModified, so later times sort earlier. A name
                                                    // with no match sorts as 0. When two directories
                                                    // hold files of the same name, both use the first
                                                    // match's time.
                                                    Path gameDir = ctx.getSource().getServer().getServerDirectory().toAbsolutePath();
                                                    List<Path> allBackups = BackupManager.getAllBackupFiles(gameDir);
                                                    allBackups.stream()
                                                            .map(p -> p.getFileName().toString())
                                                            .sorted(Comparator.comparingLong(s -> {
                                                                for (Path p : allBackups) {
                                                                    if (p.getFileName().toString().equals(s)) {
                                                                        return -p.toFile().lastModified();
                                                                    }
                                                                }
                                                                return 0L;
                                                            }))
                                                            .forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    String filename = StringArgumentType.getString(ctx, "filename");
                                                    BackupManager.infoBackup(ctx.getSource(), filename);
                                                    return 1;
                                                })
                                        )
                        )
                        .then(literal("path")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(literal("game")
                                        .executes(ctx -> {
                                            BackupManager.setBackupPathToGame(ctx.getSource());
                                            return 1;
                                        })
                                )
                                .then(literal("set")
                                        .then(argument("path", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String path = StringArgumentType.getString(ctx, "path");
                                                    BackupManager.setCustomBackupPath(ctx.getSource(), path);
                                                    return 1;
                                                })
                                        )
                                )
                                .then(literal("show")
                                        .executes(ctx -> {
                                            BackupManager.showBackupPathInfo(ctx.getSource());
                                            return 1;
                                        })
                                )
                        )
                        .then(
                                literal("reset")
                                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                        .executes(ctx -> {
                                            BackupManager.resetBackup(ctx.getSource());
                                            return 1;
                                        })
                        )
        ));
        // Two SERVER_STOPPING handlers are registered: this one cancels BackupManager's running
        // operations, and the one further down stops the auto-backup task and resets the tick
        // counter.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            BackupManager.cancelCurrentOperations();
        });
        // A JVM shutdown hook on a named thread, so BackupManager.shutdown also runs when the
        // process exits without these server events.
        Runtime.getRuntime().addShutdownHook(new Thread(BackupManager::shutdown, "AR1Backup-Shutdown"));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The clock task is created only here, when both flags are on at server start.
            // Switching backupWhilePaused on while the server runs makes the tick handler stop
            // counting, but no clock task starts until the next start.
            if (CONFIG.autoBackupEnabled && CONFIG.backupWhilePaused) {
                startAutoBackupScheduler(server);
            }

            // Three seconds after start, old backups are cleaned up on the scheduler thread, off
            // the server thread, and only if the backup directory exists; any exception is
            // swallowed.
            BackupManager.scheduler.schedule(() -> {
                try {
                    Path backupDir = BackupManager.getBackupDirectory(server);
                    if (Files.isDirectory(backupDir)) {
                        BackupManager.cleanupOldBackups(server, backupDir);
                    }
                } catch (Exception ignored) {}
            }, 3, TimeUnit.SECONDS);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (autoBackupTask != null && !autoBackupTask.isDone()) {
                autoBackupTask.cancel(false);
                autoBackupTask = null;
            }
            // Resetting the count makes the next session wait a full interval in tick mode.
            tickCounter = 0;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> BackupManager.onServerStopped());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> BackupManager.onServerStarted());
        // Tick mode: it returns early when clock mode is selected, so only one mode starts
        // backups. For example, 30 minutes targets 36,000 ticks, about 30 minutes at 20 ticks per
        // second.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!CONFIG.autoBackupEnabled) return;
            if (CONFIG.backupWhilePaused) return;

            tickCounter++;
            long targetTicks = CONFIG.backupIntervalMinutes * TICKS_PER_MINUTE;
            // Using >= rather than == means that lowering the interval below the current count
            // triggers a backup on the very next tick.
            if (tickCounter >= targetTicks) {
                tickCounter = 0;
                BackupManager.startBackup(server, false);
            }
        });
    }
}
