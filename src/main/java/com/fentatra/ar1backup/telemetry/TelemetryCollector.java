/*
 * Builds a JSON report of mod, game and system versions, CPU and memory figures, backup totals and
 * selected settings, stamped with a persistent install identifier and the current time. collect is
 * the single producer: saveToDesktop writes its result pretty-printed to a local file, and
 * TelemetrySender posts it. The identifier lives in a text file in the Fabric config directory.
 * getOrCreateInstallId creates that file on first use, resetInstallId deletes it so the next
 * collect writes a fresh one, and getCurrentInstallId only reads it.
 */
package com.fentatra.ar1backup.telemetry;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.AR1BackupClient;
import com.fentatra.ar1backup.BackupManager;
import com.fentatra.ar1backup.ModLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

public class TelemetryCollector {
    public static JsonObject collect() {
        JsonObject root = new JsonObject();

        // getModVersion yields "?" for any id that is not loaded.
        root.addProperty("mod_version", getModVersion(AR1Backup.MOD_ID));
        root.addProperty("minecraft_version", getModVersion("minecraft"));
        root.addProperty("fabric_loader_version", getModVersion("fabricloader"));
        root.addProperty("os_family", getOsFamily());
        root.addProperty("os_version", System.getProperty("os.version", "?"));
        root.addProperty("java_version", System.getProperty("java.version", "?"));
        root.addProperty("java_vendor", System.getProperty("java.vendor", "?"));

        String cpuModel = AR1BackupClient.cachedCpuModel.getString();
        
        // Removes section-sign formatting codes, which are a § plus one character, so "§aModel X"
        // becomes "Model X". A result that ends up empty is reported as "Unknown".
        cpuModel = cpuModel.replaceAll("§.", "").trim();
        
        root.addProperty("cpu_model", cpuModel.isEmpty() ? "Unknown" : cpuModel);
        root.addProperty("cpu_arch", System.getProperty("os.arch", "?"));

        // maxMemory is the JVM heap ceiling, not physical RAM, truncated to whole MiB; a 4 GiB
        // heap gives 4096.
        root.addProperty("ram_total_mb",
                (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L)));

        Path gameDir = FabricLoader.getInstance().getGameDir();
        List<Path> backups = BackupManager.getAllBackupFiles(gameDir);

        long totalBytes = 0L;
        int protectedCount = 0;

        // Size and encryption are checked independently, and failures are swallowed. An unreadable
        // file adds nothing to the total and is not counted as protected, but it still counts in
        // backup_count_total.
        for (Path p : backups) {
            try {
                totalBytes += Files.size(p);
            } catch (IOException ignored) {}

            try {
                if (BackupManager.isArchiveEncrypted(p)) protectedCount++;
            } catch (Throwable ignored) {}
        }

        root.addProperty("backup_count_total", backups.size());
        // Reported as a fractional MiB value, so 1,572,864 bytes gives 1.5.
        root.addProperty("backup_size_total_mb", totalBytes / (1024.0 * 1024.0));
        root.addProperty("protected_count", protectedCount);

        var cfg = AR1Backup.CONFIG;
        // When the config is not loaded, the whole settings block is left out of the report. A
        // null free-space setting is reported as -1.
        if (cfg != null) {
            root.addProperty("backup_interval_minutes", cfg.backupIntervalMinutes);
            root.addProperty("backup_limit", cfg.backupLimit);
            root.addProperty("backup_retention_days", cfg.backupRetentionDays);
            root.addProperty("compression_level", cfg.compressionLevel.name());
            root.addProperty("backup_thread_priority", cfg.backupThreadPriority.name());
            root.addProperty("free_space_check_gb",
                    cfg.freeSpaceCheck != null ? cfg.freeSpaceCheck.getThresholdGb() : -1);
            root.addProperty("storage_mode", cfg.backupStorageMode.name());
            root.addProperty("archive_method", cfg.archiveMethod.name());
            root.addProperty("auto_backup_enabled", cfg.autoBackupEnabled);
            root.addProperty("show_progress", cfg.showBackupProgress);
            root.addProperty("wrap_in_world_folder", cfg.wrapInWorldFolder);
        }

        // Reads the identifier on each call, or creates it if absent.
        root.addProperty("install_id", getOrCreateInstallId());
        root.addProperty("timestamp", Instant.now().toString());

        return root;
    }

    /**
     * Returns the written file. It returns null when collection or writing throws, which is
     * logged, or when there is no home directory. Files.writeString replaces any earlier report
     * with the same name.
     */
    public static Path saveToDesktop() {
        try {
            JsonObject data = collect();

            String json = new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(data);

            Path desktop = getDesktopPath();
            if (desktop == null) {
                ModLogger.warn("backup.log.warn.telemetry_no_desktop");
                return null;
            }

            Path file = desktop.resolve("ar1-backup-telemetry.json");
            Files.writeString(file, json, StandardCharsets.UTF_8);

            ModLogger.info("backup.log.info.telemetry_saved", file.toString());
            return file;
        } catch (Throwable t) {
            ModLogger.error("backup.log.error.telemetry_collect", t);
            return null;
        }
    }

    private static String getModVersion(String modId) {
        return FabricLoader.getInstance()
                .getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /**
     * Matches substrings of the lower-cased os.name in a fixed order, so "Mac OS X" gives "macOS"
     * and anything unmatched gives "Other".
     */
    private static String getOsFamily() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "Windows";
        if (os.contains("mac")) return "macOS";
        if (os.contains("nux") || os.contains("nix")) return "Linux";
        if (os.contains("bsd")) return "BSD";
        return "Other";
    }

    /**
     * Returns the first existing directory among three localized desktop folder names, or else the
     * home directory itself. It returns null only when user.home is unset.
     */
    private static Path getDesktopPath() {
        String home = System.getProperty("user.home");
        if (home == null) return null;

        String[] candidates = {"Desktop", "Рабочий стол", "Bureau"};
        for (String name : candidates) {
            Path p = Path.of(home, name);
            if (Files.isDirectory(p)) return p;
        }

        return Path.of(home);
    }

    /**
     * Reuses a non-blank stored id, and a blank file is overwritten with a new one. If reading or
     * writing fails, it returns a random UUID without storing it, so each later call then produces
     * a different id.
     */
    private static String getOrCreateInstallId() {
        Path idFile = getInstallIdPath();
        try {
            if (Files.exists(idFile)) {
                String existing = Files.readString(idFile, StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty()) return existing;
            }

            String newId = UUID.randomUUID().toString();
            Files.createDirectories(idFile.getParent());
            Files.writeString(idFile, newId, StandardCharsets.UTF_8);
            return newId;
        } catch (IOException e) {
            return UUID.randomUUID().toString();
        }
    }

    public static void resetInstallId() {
        try {
            Files.deleteIfExists(getInstallIdPath());
        } catch (IOException e) {
            ModLogger.error("backup.log.error.telemetry_reset", e);
        }
    }
    
    /**
     * Never creates the file; it returns "—" when the file is absent or unreadable.
     */
    public static String getCurrentInstallId() {
        Path idFile = getInstallIdPath();
        try {
            if (!Files.exists(idFile)) return "—";
            return Files.readString(idFile, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "—";
        }
    }
    
    private static Path getInstallIdPath() {
        return FabricLoader.getInstance()
                .getConfigDir()
                .resolve("ar1-backup-install-id.txt");
    }
}
