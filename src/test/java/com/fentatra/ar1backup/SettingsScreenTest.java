/*
 * Walks the settings screen as a player would through GameSession.ui, which returns the text
 * printed for each input, and checks the entries on each category tab and what saving writes to
 * ar1-backup.toml, passwords.json and other files. Entries are changed with "set N value", N being
 * the number the screen prints before the entry.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen built on Cloth Config, opened from the backup list and from Mod Menu. */
class SettingsScreenTest {
    @TempDir
    Path root;

    private GameSession start(String config) throws Exception {
        // Marking consent as already asked keeps the telemetry question from opening in front of
        // the backup list.
        GameSession.writeConfig(root, "telemetryConsentAsked = true\n" + config);
        return GameSession.start(root);
    }

    private String configFile() throws Exception {
        return Files.readString(root.resolve("game/config/ar1-backup.toml"));
    }

    /** The numbered entry labels of a printed settings tab. */
    private static List<String> entries(String screen) {
        // Keeps lines shaped "  N. Label: value", removes the number and everything from the first
        // colon; description lines are indented further and unnumbered, so they are skipped, and a
        // numbered line without a colon, like the password note on the Archive tab, is kept whole.
        return screen.lines().filter(l -> l.matches("  \\d+\\. .*")).map(l -> l.replaceFirst("  \\d+\\. ", "").split(":")[0]).toList();
    }

    @Test
    void everyEntryByCategoryFromTheListAndFromModMenu() throws Exception {
        try (GameSession game = start("")) {
            // From the title screen: Singleplayer, then the backup list, then its Settings button,
            // which opens on the General tab.
            game.ui("click Singleplayer");
            game.ui("click Backups");
            String general = game.ui("click Settings");
            assertEquals(List.of("Automatic backups", "Chat messages", "Wrap in world folder", "Confirm deletion", "Show progress",
                    "Progress display", "Backup interval (minutes)", "Backup limit", "Keep backups for (days)", "Backup location"), entries(general));
            assertTrue(general.contains("  1. Automatic backups: Yes\n       Create backups automatically"), general);
            assertTrue(game.ui("click Cancel").contains("== World Backups =="));
            game.ui("click Back");
            game.ui("click Back");

            // The same screen opened through Mod Menu by the mod's id.
            assertTrue(game.ui("modmenu ar1-backup").contains("== AR1 Backup Settings =="));
            assertEquals(List.of("Compression", "Backup thread priority", "Minimum free space", "Back up while paused",
                    "Pause menu button", "World list button"), entries(game.ui("click Advanced")));
            assertEquals(List.of("Archive type", "Passwords are kept in Documents/AR1 Backup PASSWORDS/passwords.json in your home folder. Without this file, protected backups cannot be restored."),
                    entries(game.ui("click Archive")));
            assertEquals(List.of("Developer logging", "Log file details", "Save debug log"), entries(game.ui("click Developer")));
            // Telemetry and Info are checked only for their count of six entries.
            assertEquals(6, entries(game.ui("click Telemetry")).size());
            assertEquals(6, entries(game.ui("click Info")).size());
            // Opened from Mod Menu, Esc leaves straight to the title screen, while Cancel from the
            // backup list returned to that list.
            assertTrue(game.ui("esc").contains("== Minecraft =="));
        }
    }

    @Test
    void savingWritesTheFileAndTheNextBackupUsesIt() throws Exception {
        String out;
        try (GameSession game = start("")) {
            game.ui("world W");
            game.ui("esc");
            game.ui("click Backups");
            game.ui("click Settings");
            // Entry 6 is Progress display and entry 8 Backup limit; the 99 entered is stored as
            // 30, as the file check below shows.
            game.ui("set 6 Subtitle");
            game.ui("set 8 99");
            game.ui("click Save & Quit");
            game.ui("click Back");
            game.ui("click Back to Game");
            out = game.send("/backup start").await("Backup created: ");
        }
        // The backup's progress line carries the [Subtitle] tag, so the saved display type took
        // effect in the running game.
        assertTrue(out.contains("[Subtitle] Creating backup"), out);
        assertTrue(configFile().contains("progressDisplayType = \"SUBTITLE\"") && configFile().contains("backupLimit = 30"), configFile());
    }

    @Test
    void anInvalidPasswordBlocksSavingAndAValidOneBecomesActive() throws Exception {
        Path store = root.resolve("home/Documents/AR1 Backup PASSWORDS/passwords.json");
        try (GameSession game = start("archiveMethod = \"ZIP_PASSWORD\"\n")) {
            game.ui("modmenu ar1-backup");
            game.ui("click Archive");
            // On the Archive tab entry 2 is the password field; an invalid value shows its error
            // and makes Save & Quit inactive.
            String invalid = game.ui("set 2 bad!");
            assertTrue(invalid.contains("! Use 5 to 15 characters") && invalid.contains("[Save & Quit] (inactive)"), invalid);
            assertTrue(game.ui("click Save & Quit").contains("(button Save & Quit is inactive)"));
            // While saving is blocked nothing is written to the password store.
            assertFalse(Files.exists(store));
            game.ui("set 2 good123");
            assertTrue(game.ui("click Save & Quit").contains("== Minecraft =="));
        }
        assertTrue(Files.readString(store).contains("\"activePassword\": \"good123\""));
    }

    @Test
    void anEntryShowsOnlyOnceItsRequirementIsSaved() throws Exception {
        try (GameSession game = start("")) {
            game.ui("modmenu ar1-backup");
            // Entry 10 is Backup location; choosing Custom folder shows the Custom backup folder
            // entry only after saving and reopening the screen.
            game.ui("set 10 Custom folder");
            assertFalse(entries(game.ui("screen")).contains("Custom backup folder"));
            game.ui("click Save & Quit");
            game.ui("modmenu ar1-backup");
            assertTrue(entries(game.ui("screen")).contains("Custom backup folder"));
            // The path is entered quoted with backslashes and saved unquoted with forward slashes.
            game.ui("set 11 \"D:\\Backups\\Minecraft\"");
            game.ui("click Save & Quit");
        }
        assertTrue(configFile().contains("customBackupPath = \"D:/Backups/Minecraft\""), configFile());
    }

    @Test
    void theResetToggleDeletesTheInstallId() throws Exception {
        Path id = root.resolve("game/config/ar1-backup-install-id.txt");
        Files.createDirectories(id.getParent());
        // A known id lets the Telemetry tab show it before the reset deletes the file.
        Files.writeString(id, "old-id");
        try (GameSession game = start("")) {
            game.ui("modmenu ar1-backup");
            assertTrue(game.ui("click Telemetry").contains("Install ID: old-id"));
            // Entry 2 on the Telemetry tab is the reset toggle; the id file is gone once Save &
            // Quit has run.
            game.ui("set 2 yes");
            game.ui("click Save & Quit");
        }
        assertFalse(Files.exists(id));
    }

    @Test
    void theCollectToggleWritesTheReportToTheDesktopAndSaysSo() throws Exception {
        // The session's user.home is root/home, so this is the desktop the report is written to.
        Path desktop = Files.createDirectories(root.resolve("home/Desktop"));
        String out;
        try (GameSession game = start("")) {
            game.ui("world W");
            game.ui("modmenu ar1-backup");
            game.ui("click Telemetry");
            // Entry 3 is the collect toggle; saving writes the report and announces its path in
            // chat.
            game.ui("set 3 yes");
            out = game.ui("click Save & Quit");
        }
        Path report = desktop.resolve("ar1-backup-telemetry.json");
        assertTrue(out.contains("[Chat] Telemetry report saved to " + report), out);
        assertTrue(Files.readString(report).contains("\"mod_version\": \"1.0.0\""));
    }

    @Test
    void theInfoCategoryShowsSystemSpaceBackupsKeyAndVersion() throws Exception {
        // A favourite archive, so the Info tab lists a backup with a star in place of the [Fav]
        // prefix.
        Backups.zip(root.resolve("game/backups/[Fav]Kept.zip"), 1, "level.dat");
        String info;
        try (GameSession game = start("")) {
            game.ui("modmenu ar1-backup");
            game.ui("wait 500");
            info = game.ui("click Info");
        }
        // The archive's drive is listed as / and sizes in MB to two decimals, 0.00 for this
        // one-entry archive.
        for (String line : List.of("  2. Backup hotkey: F7", "Physical cores: ", "Logical cores: ", "OS: ", "Java: " + System.getProperty("java.version"),
                "GB free", "5. Backups by drive", "  / (0.00 MB)", "  - ★ Kept.zip (0.00 MB)", "  Total size: 0.00 MB", "AR1 Backup, version 1.0.0")) {
            assertTrue(info.contains(line), line + " in\n" + info);
        }
        // The CPU entry's number is not fixed, so only its form is matched.
        assertTrue(info.matches("(?s).*\\d\\. CPU: .*"), info);
    }
}
