/*
 * Declares the AutoConfig settings object, registered under the name "ar1-backup". Its public
 * fields are both the stored values and the entries of the generated settings screen. Other code
 * reads the loaded instance through AR1Backup.CONFIG: the pause-screen and world-list mixins take
 * the button-position enums, the telemetry collector reports many fields, and the telemetry sender
 * writes telemetryLastSent back and saves it through the AutoConfig holder. The nested enums fix
 * the allowed choices, and several of them carry a number that the enum exposes alongside its
 * name.
 */
package com.fentatra.ar1backup.config;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

@Config(name = "ar1-backup")
public class ModConfig implements ConfigData {

    @ConfigEntry.Gui.Tooltip
    public boolean autoBackupEnabled = true;

    /**
     * The bounds limit the value editable in the generated screen to 1–120 minutes, with 10 as the
     * default.
     */
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 120)
    public int backupIntervalMinutes = 10;

    @ConfigEntry.Gui.Tooltip
    public boolean showChatMessages = true;

    /**
     * Editable range in the generated screen is 5–30, with 20 as the default.
     */
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 30)
    public int backupLimit = 20;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CompressionLevel compressionLevel = CompressionLevel.ENABLED;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public BackupThreadPriority backupThreadPriority = BackupThreadPriority.STANDARD;

    /**
     * Editable range in the generated screen is 0–30 days, with 10 as the default.
     */
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 30)
    public int backupRetentionDays = 10;

    @ConfigEntry.Gui.Tooltip
    public boolean wrapInWorldFolder = true;

    @ConfigEntry.Gui.Tooltip
    public boolean confirmDeletion = true;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public BackupStorageMode backupStorageMode = BackupStorageMode.GAME_DIR;

    @ConfigEntry.Gui.Tooltip
    public String customBackupPath = "";

    @ConfigEntry.Gui.Tooltip
    public boolean showBackupProgress = true;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ProgressDisplayType progressDisplayType = ProgressDisplayType.ACTION_BAR;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public FreeSpaceCheck freeSpaceCheck = FreeSpaceCheck.LEVEL_5;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public PauseButtonPosition pauseButtonPosition = PauseButtonPosition.MIDDLE_RIGHT;

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public WorldListButtonPosition worldListButtonPosition = WorldListButtonPosition.TOP_RIGHT;

    // Developer section

    @ConfigEntry.Gui.Tooltip
    public boolean devLoggingEnabled = false;

    @ConfigEntry.Gui.Tooltip
    public boolean telemetryEnabled = false;

    public boolean telemetryConsentAsked = false;
    public long telemetryDeclineTimestamp = 0L;
    /**
     * TelemetrySender sets this to the epoch-millisecond time of the last send answered with HTTP
     * 200. The default of 0 counts as never sent, so the weekly interval check lets the first send
     * through.
     */
    public long telemetryLastSent = 0L;

    @ConfigEntry.Gui.Tooltip
    public boolean showFileTechInfo = false;

    @ConfigEntry.Gui.Tooltip
    public boolean saveDebugLog = false;

    @ConfigEntry.Gui.Tooltip
    public boolean backupWhilePaused = true;

    @ConfigEntry.Gui.Tooltip
    public String debugLogPath = "logs/ar1backup_debug.log";

    // Archive options

    public enum ArchiveMethod { 
        /**
         * The telemetry report records the chosen constant by name.
         */
        ZIP, 
        ZIP_PASSWORD
    }

    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ArchiveMethod archiveMethod = ArchiveMethod.ZIP;

    // Config enum options

    public enum BackupStorageMode {
        GAME_DIR,
        CUSTOM
    }

    public enum ProgressDisplayType {
        ACTION_BAR,
        SUBTITLE
    }

    public enum CompressionLevel {
        /**
         * getValue returns 0 for DISABLED and 6 for ENABLED, while the telemetry report stores
         * name() rather than this number.
         */
        DISABLED(0),
        ENABLED(6);

        private final int value;
        CompressionLevel(int v) { this.value = v; }
        public int getValue() { return value; }
    }

    public enum BackupThreadPriority {
        /**
         * getValue returns 5 for STANDARD and 8 for HIGH; telemetry reports the name.
         */
        STANDARD(5),
        HIGH(8);

        private final int value;
        BackupThreadPriority(int v) { this.value = v; }
        public int getValue() { return value; }
    }

    public enum FreeSpaceCheck {
        LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5,
        LEVEL_6, LEVEL_7, LEVEL_8, LEVEL_9, LEVEL_10;

        /**
         * The threshold is ordinal plus one, so LEVEL_1 gives 1 GB, the default LEVEL_5 gives 5,
         * and LEVEL_10 gives 10. Reordering the constants would silently change every threshold.
         */
        public int getThresholdGb() { return ordinal() + 1; }
    }

    /**
     * PauseScreenMixin places its button from this value: TOP_LEFT keeps the default 5,5 corner,
     * and the two MIDDLE values sit beside the return-to-game button.
     */
    public enum PauseButtonPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER,
        MIDDLE_LEFT,
        MIDDLE_RIGHT
    }

    /**
     * SelectWorldScreenMixin maps TOP_RIGHT to a spot relative to the screen centre, and TOP_LEFT
     * to the fixed 5,5 corner.
     */
    public enum WorldListButtonPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
