/*
 * Builds the mod's Cloth Config settings screen from the live ModConfig object that AutoConfig
 * holds. createConfigScreen first fills in null enum fields, then adds entries to the main,
 * advanced, archive, developer, telemetry and info categories in that order. Each editable entry's
 * save consumer writes straight back into that shared config object, and the saving runnable then
 * persists it through the same AutoConfig holder. The archive password is the exception: it is
 * read from and written to PasswordManager, not the config. The private helpers build the
 * read-only info texts once, when the screen is created, from cached system data, file-system
 * roots and the backup files found under the game directory.
 */
package com.fentatra.ar1backup.integration;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.AR1BackupClient;
import com.fentatra.ar1backup.BackupManager;
import com.fentatra.ar1backup.GuiLocalization;
import com.fentatra.ar1backup.PasswordManager;
import com.fentatra.ar1backup.config.ModConfig;
import com.fentatra.ar1backup.telemetry.TelemetryCollector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds only static methods, so callers never create an instance; each call to createConfigScreen
 * builds a new screen.
 */
public class CustomConfigScreenFactory {

    /**
     * Returns a new settings screen that goes back to parent when closed. Every value shown is
     * captured now, so reopening the screen is the only way to see changes made elsewhere.
     */
    public static Screen createConfigScreen(Screen parent) {
        // The holder returns the same config instance that the rest of the mod reads, so save
        // consumers below change live settings, not a copy.
        ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

        // The enum selectors below need a non-null current value. These fallbacks match the
        // default values set on the matching entries, so a config file missing these keys opens on
        // the defaults.
        if (config.backupThreadPriority == null)
            config.backupThreadPriority = ModConfig.BackupThreadPriority.STANDARD;
        if (config.compressionLevel == null)
            config.compressionLevel = ModConfig.CompressionLevel.ENABLED;
        if (config.progressDisplayType == null)
            config.progressDisplayType = ModConfig.ProgressDisplayType.ACTION_BAR;
        if (config.backupStorageMode == null)
            config.backupStorageMode = ModConfig.BackupStorageMode.GAME_DIR;
        if (config.freeSpaceCheck == null)
            config.freeSpaceCheck = ModConfig.FreeSpaceCheck.LEVEL_5;

        // Title and parent come first because the entry builder and the categories are taken from
        // this builder.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.translatable("text.autoconfig.ar1-backup.title"));

        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // Categories appear as tabs in the order they are created here: main, advanced, archive,
        // developer, telemetry, info.
        ConfigCategory mainCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.default"));

        // Each toggle pattern below follows the same rule: the initial value comes from config,
        // setDefaultValue is what the reset button restores, and the save consumer copies the
        // edited value back into config when the user saves.
        mainCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.autoBackupEnabled"), config.autoBackupEnabled)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.autoBackupEnabled.@Tooltip"))
            .setSaveConsumer(val -> config.autoBackupEnabled = val)
            .build());

        mainCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.showChatMessages"), config.showChatMessages)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.showChatMessages.@Tooltip"))
            .setSaveConsumer(val -> config.showChatMessages = val)
            .build());

        mainCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.wrapInWorldFolder"), config.wrapInWorldFolder)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.wrapInWorldFolder.@Tooltip"))
                .setSaveConsumer(val -> config.wrapInWorldFolder = val)
                .build());

        mainCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.confirmDeletion"), config.confirmDeletion)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.confirmDeletion.@Tooltip"))
            .setSaveConsumer(val -> config.confirmDeletion = val)
            .build());

        mainCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.showBackupProgress"), config.showBackupProgress)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.showBackupProgress.@Tooltip"))
            .setSaveConsumer(val -> config.showBackupProgress = val)
            .build());

        // The name provider builds a translation key from the constant's name, for example
        // ACTION_BAR gives a key ending in "ProgressDisplayType.ACTION_BAR". Renaming an enum
        // constant therefore needs a matching language key.
        mainCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.progressDisplayType"), ModConfig.ProgressDisplayType.class, config.progressDisplayType)
            .setDefaultValue(ModConfig.ProgressDisplayType.ACTION_BAR)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.progressDisplayType.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("enum.com.fentatra.ar1backup.config.ModConfig$ProgressDisplayType." + value.name()))
            .setSaveConsumer(val -> config.progressDisplayType = val)
            .build());

        // Kept in a variable so the tooltip supplier below can return it together with the warning
        // line.
        Component intervalTooltip = Component.translatable("text.autoconfig.ar1-backup.option.backupIntervalMinutes.@Tooltip");
        // The slider limits the interval to whole minutes from 1 to 120, and the reset value is
        // 10.
        mainCategory.addEntry(entryBuilder.startIntSlider(Component.translatable("text.autoconfig.ar1-backup.option.backupIntervalMinutes"), config.backupIntervalMinutes, 1, 120)
            .setDefaultValue(10)
            .setTooltip(intervalTooltip)
            .setSaveConsumer(val -> config.backupIntervalMinutes = val)
            .setTooltipSupplier(val -> {
                // The slider accepts 1 to 120 minutes. Values under 10 are still saved but show a
                // warning tooltip. The supplier replaces the tooltip set above, so it returns it too.
                if (val < 10) return Optional.of(new Component[]{intervalTooltip, Component.translatable("text.autoconfig.ar1-backup.warning.interval_too_low")});
                return Optional.of(new Component[]{intervalTooltip});
            })
            .build());

        // The backup count slider allows only 5 to 30, so a smaller or larger stored value is
        // shown clamped to that range by the slider.
        mainCategory.addEntry(entryBuilder.startIntSlider(Component.translatable("text.autoconfig.ar1-backup.option.backupLimit"), config.backupLimit, 5, 30)
            .setDefaultValue(20)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.backupLimit.@Tooltip"))
            .setSaveConsumer(val -> config.backupLimit = val)
            .build());

        // Retention ranges from 0 to 30 days with a default of 10. Unlike the other sliders, it
        // accepts zero.
        mainCategory.addEntry(entryBuilder.startIntSlider(Component.translatable("text.autoconfig.ar1-backup.option.backupRetentionDays"), config.backupRetentionDays, 0, 30)
                .setDefaultValue(10)
                .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.backupRetentionDays.@Tooltip"))
                .setSaveConsumer(val -> config.backupRetentionDays = val)
                .build());

        // This name provider uses the option's own key prefix rather than the "enum." prefix used
        // by the progress display selector, so its labels live under different language keys.
        mainCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.backupStorageMode"), ModConfig.BackupStorageMode.class, config.backupStorageMode)
                .setDefaultValue(ModConfig.BackupStorageMode.GAME_DIR)
                .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.backupStorageMode.@Tooltip"))
                .setEnumNameProvider((value) -> Component.translatable("text.autoconfig.ar1-backup.option.backupStorageMode." + value.name()))
                .setSaveConsumer(val -> config.backupStorageMode = val)
                .build());

        // The requirement reads config.backupStorageMode, which the selector above only changes on
        // save. The field therefore follows the saved storage mode, CUSTOM, not an unsaved
        // selection. On save the input goes through BackupManager.sanitizePath, and any backslash
        // left is turned into a forward slash, so "D:\Saves\Backups" would be stored as
        // "D:/Saves/Backups" if sanitizePath keeps it.
        mainCategory.addEntry(entryBuilder.startTextField(Component.translatable("text.autoconfig.ar1-backup.option.customBackupPath"), config.customBackupPath)
                .setDefaultValue("")
                .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.customBackupPath.@Tooltip"))
                .setRequirement(() -> config.backupStorageMode == ModConfig.BackupStorageMode.CUSTOM)
                .setSaveConsumer(val -> config.customBackupPath = BackupManager.sanitizePath(val).replace("\\", "/"))
                .build());

        // The advanced category holds compression, thread priority, free-space check and button
        // placement settings.
        ConfigCategory advancedCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.advanced"));

        // Labels for compression levels come from keys under "text.ar1backup.compression." plus
        // the constant name.
        advancedCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.compressionLevel"), ModConfig.CompressionLevel.class, config.compressionLevel)
            .setDefaultValue(ModConfig.CompressionLevel.ENABLED)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.compressionLevel.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("text.ar1backup.compression." + value.name()))
            .setSaveConsumer(val -> config.compressionLevel = val)
            .build());

        // Thread priority labels come from "text.ar1backup.priority." plus the constant name.
        // STANDARD is both the null fallback and the reset value.
        advancedCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.backupThreadPriority"), ModConfig.BackupThreadPriority.class, config.backupThreadPriority)
            .setDefaultValue(ModConfig.BackupThreadPriority.STANDARD)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.backupThreadPriority.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("text.ar1backup.priority." + value.name()))
            .setSaveConsumer(val -> config.backupThreadPriority = val)
            .build());

        // Free-space check labels come from "text.ar1backup.free_space." plus the constant name.
        // LEVEL_5 is both the null fallback and the reset value.
        advancedCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.freeSpaceCheck"), ModConfig.FreeSpaceCheck.class, config.freeSpaceCheck)
            .setDefaultValue(ModConfig.FreeSpaceCheck.LEVEL_5)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.freeSpaceCheck.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("text.ar1backup.free_space." + value.name()))
            .setSaveConsumer(val -> config.freeSpaceCheck = val)
            .build());

        advancedCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.backupWhilePaused"), config.backupWhilePaused)
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.backupWhilePaused.@Tooltip"))
            .setSaveConsumer(val -> config.backupWhilePaused = val)
            .build());

        // The initial value is read without a null fallback, unlike the five fields checked at the
        // top of this method.
        advancedCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.pauseButtonPosition"), ModConfig.PauseButtonPosition.class, config.pauseButtonPosition)
            .setDefaultValue(ModConfig.PauseButtonPosition.MIDDLE_RIGHT)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.pauseButtonPosition.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("enum.com.fentatra.ar1backup.config.ModConfig$PauseButtonPosition." + value.name()))
            .setSaveConsumer(val -> config.pauseButtonPosition = val)
            .build());

        // This works like the pause button selector, with TOP_RIGHT as the reset value.
        advancedCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.worldListButtonPosition"), ModConfig.WorldListButtonPosition.class, config.worldListButtonPosition)
                .setDefaultValue(ModConfig.WorldListButtonPosition.TOP_RIGHT)
                .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.worldListButtonPosition.@Tooltip"))
                .setEnumNameProvider((value) -> Component.translatable("enum.com.fentatra.ar1backup.config.ModConfig$WorldListButtonPosition." + value.name()))
                .setSaveConsumer(val -> config.worldListButtonPosition = val)
                .build());

        ConfigCategory archiveCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.archive"));

        // The chosen archive method also controls the password field's requirement below, which
        // only applies for ZIP_PASSWORD.
        archiveCategory.addEntry(entryBuilder.startEnumSelector(Component.translatable("text.autoconfig.ar1-backup.option.archiveMethod"), ModConfig.ArchiveMethod.class, config.archiveMethod)
            .setDefaultValue(ModConfig.ArchiveMethod.ZIP)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.archiveMethod.@Tooltip"))
            .setEnumNameProvider((value) -> Component.translatable("text.autoconfig.ar1-backup.option.archiveMethod." + value.name()))
            .setSaveConsumer(val -> config.archiveMethod = val)
            .build());

        // The password is read from PasswordManager once, when the screen is built. It is never
        // stored in ModConfig.
        String currentPassword = PasswordManager.getActivePassword();

        archiveCategory.addEntry(entryBuilder.startTextField(Component.translatable("text.autoconfig.ar1-backup.option.archivePassword"), currentPassword)
            .setDefaultValue("")
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.archivePassword.@Tooltip"))

            .setRequirement(() -> config.archiveMethod == ModConfig.ArchiveMethod.ZIP_PASSWORD)
            .setErrorSupplier(val -> {
                // An empty field is not an error, because the save consumer simply ignores it.
                if (val.isEmpty()) return Optional.empty();

                // A non-empty value that PasswordManager rejects shows the invalid-password
                // message on this entry.
                if (!PasswordManager.isValidPassword(val)) {
                    return Optional.of(Component.translatable("text.autoconfig.ar1-backup.error.invalid_password"));
                }
                return Optional.empty();
            })
            .setSaveConsumer(val -> {

                // Validity is checked again here, so an empty or rejected value never replaces the
                // active password. Clearing the field leaves the previous password in place.
                if (!val.isEmpty() && PasswordManager.isValidPassword(val)) {
                    PasswordManager.setActivePassword(val);
                }
            })
            .build());

        // This is a read-only text entry with no value and no save consumer.
        archiveCategory.addEntry(entryBuilder.startTextDescription(Component.translatable("text.autoconfig.ar1-backup.info.password_storage_location"))
            .build());

        // The developer category holds logging and diagnostics switches, all of which reset to
        // false.
        ConfigCategory developerCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.developer"));

        developerCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.devLoggingEnabled"), config.devLoggingEnabled)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.devLoggingEnabled.@Tooltip"))
            .setSaveConsumer(val -> config.devLoggingEnabled = val)
            .build());

        developerCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.showFileTechInfo"), config.showFileTechInfo)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.showFileTechInfo.@Tooltip"))
            .setSaveConsumer(val -> config.showFileTechInfo = val)
            .build());

        developerCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.saveDebugLog"), config.saveDebugLog)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.saveDebugLog.@Tooltip"))
            .setSaveConsumer(val -> config.saveDebugLog = val)
            .build());

        // The log path field's requirement checks the saved saveDebugLog value. The text is stored
        // as typed, with no path sanitizing, unlike customBackupPath.
        developerCategory.addEntry(entryBuilder.startTextField(Component.translatable("text.autoconfig.ar1-backup.option.debugLogPath"), config.debugLogPath)
            .setDefaultValue("logs/ar1backup_debug.log")
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.debugLogPath.@Tooltip"))
            .setRequirement(() -> config.saveDebugLog)
            .setSaveConsumer(val -> config.debugLogPath = val)
            .build());

        // The telemetry category mixes one config toggle, two action toggles and several read-only
        // lines.
        ConfigCategory telemetryCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.telemetry"));

        telemetryCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.autoconfig.ar1-backup.option.telemetryEnabled"), config.telemetryEnabled)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.autoconfig.ar1-backup.option.telemetryEnabled.@Tooltip"))
            .setSaveConsumer(val -> config.telemetryEnabled = val)
            .build());

        // This toggle is not bound to any config field and always starts at false, so it works as
        // a one-shot action. Switching it on and saving calls resetInstallId once, and the toggle
        // is off again the next time the screen opens.
        telemetryCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.ar1backup.gui.telemetry_reset_button"), false)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.ar1backup.gui.telemetry_reset_tooltip"))
            .setSaveConsumer(val -> {
                // Save consumers run on every save, so this check is what stops a reset each time
                // the user saves with the toggle left off.
                if (val) {
                    TelemetryCollector.resetInstallId();
                }
            })
            .build());

        // This is the same one-shot pattern: switching it on and saving asks TelemetryCollector to
        // write its data and return the file path.
        telemetryCategory.addEntry(entryBuilder.startBooleanToggle(Component.translatable("text.ar1backup.gui.telemetry_collect_button"), false)
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.ar1backup.gui.telemetry_collect_tooltip"))
            .setSaveConsumer(val -> {
                if (val) {
                    Path path = TelemetryCollector.saveToDesktop();
                    // The player is null when no world is loaded, for example when the screen is
                    // opened from the title menu, so no chat confirmation is sent then.
                    LocalPlayer player = Minecraft.getInstance().player;
                    // A null path from saveToDesktop also skips the message, so a failed save
                    // produces no chat line.
                    if (player != null && path != null) {
                        player.sendSystemMessage(Component.translatable("text.ar1backup.gui.telemetry_collect_success", path.toString()));
                    }
                }
            })
            .build());

        // The install id is read when the screen is built, so a reset done through the toggle
        // above only shows after the screen is reopened.
        telemetryCategory.addEntry(entryBuilder.startTextDescription(Component.translatable("text.ar1backup.gui.telemetry_install_id",
                TelemetryCollector.getCurrentInstallId())).build());

        // This turns the last-sent timestamp in epoch milliseconds into a relative phrase that
        // uses the largest whole unit.
        Component lastSent;
        // Zero or a negative timestamp means telemetry has never been sent.
        if (config.telemetryLastSent > 0L) {
            // These are whole-unit counts by truncating division. For example, 90,000,000 ms gives
            // 1500 minutes, 25 hours and 1 day.
            long elapsedMillis = System.currentTimeMillis() - config.telemetryLastSent;
            long minutes = elapsedMillis / 60000L;
            long hours = elapsedMillis / 3600000L;
            long days = elapsedMillis / 86400000L;

            String timeKey;
            long count;
            // The largest non-zero unit wins. With the 90,000,000 ms example, days is 1, so the
            // text says 1 day. An elapsed time of 5,400,000 ms has 0 days and 1 hour, so the hours
            // branch is used.
            if (days > 0) {
                timeKey = "text.ar1backup.gui.telemetry_last_sent_days";
                count = days;
            } else if (hours > 0) {
                timeKey = "text.ar1backup.gui.telemetry_last_sent_hours";
                count = hours;
            } else {
                timeKey = "text.ar1backup.gui.telemetry_last_sent_minutes";
                // If the stored time is ahead of the clock, elapsed is negative, so days and hours
                // are not positive and this branch is taken. The clamp then turns, for example, -2
                // minutes into 0.
                count = Math.max(0, minutes);
            }
            lastSent = Component.translatable("text.ar1backup.gui.telemetry_last_sent_line",
                    Component.translatable(timeKey, count));
        } else {
            lastSent = Component.translatable("text.ar1backup.gui.telemetry_last_sent_never");
        }
        telemetryCategory.addEntry(entryBuilder.startTextDescription(lastSent).build());

        // GuiLocalization resolves the text now and wraps it as a literal, so it does not follow a
        // language change until the screen is rebuilt.
        telemetryCategory.addEntry(entryBuilder.startTextDescription(Component.literal(GuiLocalization.get("text.ar1backup.gui.consent_message"))).build());

        ConfigCategory infoCategory = builder.getOrCreateCategory(Component.translatable("text.autoconfig.ar1-backup.category.info"));

        infoCategory.addEntry(entryBuilder.startTextDescription(getInfoHeaderBlock()).build());

        // The key name is taken from the client's key binding, so it reflects the user's current
        // binding when the screen opens.
        infoCategory.addEntry(entryBuilder.startTextDescription(Component.translatable("text.autoconfig.ar1-backup.option.backupKey", AR1BackupClient.backupKeyBinding.getTranslatedKeyMessage())).build());

        infoCategory.addEntry(entryBuilder.startTextDescription(getSystemInfoFull()).build());

        infoCategory.addEntry(entryBuilder.startTextDescription(getFreeSpaceInfo()).build());

        infoCategory.addEntry(entryBuilder.startTextDescription(getBackupStatsText()).build());

        // The version comes from the mod's Fabric metadata. It falls back to "?" when no container
        // is registered under AR1Backup.MOD_ID.
        String modVersion = FabricLoader.getInstance().getModContainer(AR1Backup.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
        infoCategory.addEntry(entryBuilder.startTextDescription(Component.translatable("text.autoconfig.ar1-backup.info.mod_info", "AR1 Backup", modVersion)).build());

        // After the entries' save consumers have updated the config object, this writes it to disk
        // through the holder.
        builder.setSavingRunnable(() -> AutoConfig.getConfigHolder(ModConfig.class).save());

        return builder.build();
    }

    /**
     * Joins the warning, durability and drive lines with explicit newlines into one description
     * block.
     */
    private static Component getInfoHeaderBlock() {
        return Component.empty()
                .append(Component.translatable("text.ar1backup.info.warning")).append(Component.literal("\n"))
                .append(Component.translatable("text.ar1backup.info.durability_scale")).append(Component.literal("\n"))
                .append(Component.translatable("text.ar1backup.info.reliable_drives"));
    }

    /**
     * Every value comes from static fields cached in AR1BackupClient, so building this text does
     * no hardware or OS query. The lines are CPU model, physical and logical cores, OS and Java,
     * with no newline after the last.
     */
    private static Component getSystemInfoFull() {
        MutableComponent result = Component.empty();
        result.append(Component.translatable("text.ar1backup.info.cpu_model", AR1BackupClient.cachedCpuModel)).append(Component.literal("\n"));
        result.append(Component.translatable("text.ar1backup.info.cpu_physical_cores", AR1BackupClient.cachedPhysicalCores)).append(Component.literal("\n"));
        result.append(Component.translatable("text.ar1backup.info.cpu_logical_cores", AR1BackupClient.cachedLogicalCores)).append(Component.literal("\n"));
        result.append(Component.translatable("text.ar1backup.info.os", AR1BackupClient.cachedOs)).append(Component.literal("\n"));
        result.append(Component.translatable("text.ar1backup.info.java", AR1BackupClient.cachedJava));
        return result;
    }

    /**
     * Builds one line per file-system root with its free space in GiB to one decimal place.
     */
    private static Component getFreeSpaceInfo() {
        MutableComponent result = Component.empty();
        File[] roots = File.listRoots();

        // Both null and an empty array give a single error line instead of an empty block.
        if (roots == null || roots.length == 0) {
            return Component.translatable("text.ar1backup.free_space_error_no_drives");
        }

        for (File root : roots) {

            // The label drops backslashes and colons, so "C:\" becomes "C", while a Unix root "/"
            // stays "/". Roots reduced to nothing are skipped.
            String drive = root.getPath().replace("\\", "").replace(":", "");
            if (drive.isEmpty()) continue;

            // File.getFreeSpace returns 0 when the size cannot be determined, which shows as
            // "0.0".
            long freeBytes = root.getFreeSpace();
            // Divides by 1024 cubed, so 53,687,091,200 bytes becomes 50.0. String.format uses the
            // default locale, so the decimal mark may be a comma.
            double freeGB = freeBytes / (1024.0 * 1024.0 * 1024.0);
            String freeStr = String.format("%.1f", freeGB);

            Component line = Component.translatable("text.ar1backup.free_space_info", drive, freeStr);
            result.append(line).append(Component.literal("\n"));
        }
        // getString resolves the translations now into plain text so the final newline can be cut
        // off. The trimmed result is returned as a literal. If every root was skipped, the content
        // is empty and the empty component is returned.
        String content = result.getString();
        if (content.endsWith("\n")) {
            return Component.literal(content.substring(0, content.length() - 1));
        }
        return result;
    }

    /**
     * Lists every backup file, grouped by the root of its path, with per-group and overall sizes
     * in MiB.
     */
    private static Component getBackupStatsText() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

        // This applies the same default as createConfigScreen, so this method also works when
        // reached with an unset storage mode.
        if (config.backupStorageMode == null) config.backupStorageMode = ModConfig.BackupStorageMode.GAME_DIR;

        List<Path> allBackups = BackupManager.getAllBackupFiles(gameDir);

        // With no backup files, a single message replaces the whole listing, including the total.
        if (allBackups.isEmpty()) {
            return Component.translatable("text.autoconfig.ar1-backup.info.no_backups");
        }

        // Sort newest-first
        allBackups.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed());

        // Group by drive root letter
        Map<String, List<Path>> grouped = allBackups.stream()
                .collect(Collectors.groupingBy(p -> {
                    // The key is the path root without backslashes, for example "C:\" becomes
                    // "C:". Relative paths have no root and go under "?". groupingBy collects into
                    // lists in encounter order, so each group keeps the newest-first sort.
                    Path root = p.getRoot();
                    return root != null ? root.toString().replace("\\", "") : "?";
                }));

        MutableComponent result = Component.empty();
        result.append(Component.translatable("text.ar1backup.info_title")).append(Component.literal("\n\n"));

        long totalBytesAll = 0;

        // The map is keyed by drive string with no sorting, so the order of the groups is not tied
        // to drive letter or age.
        for (Map.Entry<String, List<Path>> entry : grouped.entrySet()) {
            String drive = entry.getKey();
            List<Path> files = entry.getValue();

            long dirBytes = 0;
            // A file whose size cannot be read adds nothing to its group or to the total.
            for (Path p : files) { try { dirBytes += Files.size(p); } catch (IOException ignored) {} }
            totalBytesAll += dirBytes;

            // This is in MiB with two decimals, for example 3,145,728 bytes becomes "3.00".
            double dirSizeMb = dirBytes / (1024.0 * 1024.0);
            String dirSizeStr = String.format("%.2f", dirSizeMb);

            result.append(Component.translatable("text.ar1backup.list_group_header",
                    drive, dirSizeStr)).append(Component.literal("\n"));

            for (Path p : files) {
                String rawName = p.getFileName().toString();
                // Whether a file is marked protected depends only on what
                // BackupManager.isArchiveEncrypted reports for that file.
                boolean isProtected = BackupManager.isArchiveEncrypted(p);
                // Favourites are recognised by a literal "[Fav]" name prefix. Its five characters
                // are cut off for display, so "[Fav]world.zip" is shown as "world.zip".
                boolean isFav = rawName.startsWith("[Fav]");
                String cleanName = isFav ? rawName.substring(5) : rawName;

                long size;
                // The size is read again per file, and a failure shows as 0.00 rather than leaving
                // the file out of the list.
                try { size = Files.size(p); } catch (IOException e) { size = 0; }
                double sizeMb = size / (1024.0 * 1024.0);
                String sizeStr = String.format("%.2f", sizeMb);

                // The two flags pick one of four line formats, checked with the combined case
                // first so a protected favourite gets its own key.
                String listItemKey;
                if (isProtected && isFav) listItemKey = "text.ar1backup.list_item_fav_protected";
                else if (isProtected)    listItemKey = "text.ar1backup.list_item_size_protected";
                else if (isFav)          listItemKey = "text.ar1backup.list_item_fav";
                else                     listItemKey = "text.ar1backup.list_item_size";

                result.append(Component.translatable(listItemKey, cleanName, sizeStr))
                        .append(Component.literal("\n"));
            }
            // A blank line separates each drive group from the next one or from the total.
            result.append(Component.literal("\n"));
        }

        // The total adds only the sizes that could be read, in MiB with two decimals.
        double totalMbAll = totalBytesAll / (1024.0 * 1024.0);
        String totalSizeAllStr = String.format("%.2f", totalMbAll);
        result.append(Component.translatable("text.ar1backup.total_size", totalSizeAllStr));

        return result;
    }
}
