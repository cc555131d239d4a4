/*
 * Checks how config/ar1-backup.toml is loaded at start: a first run writes the defaults, which are
 * then edited and read back. The custom path is given quoted, with backslashes and padded with
 * spaces, and must be read and rewritten in a normalized form. A file that is not valid TOML must
 * be replaced with defaults, and backups must still work.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/ar1-backup.toml as the mod loads it at start. */
class ConfigLoadingTest {
    @TempDir
    Path root;

    private String configFile() throws Exception {
        return Files.readString(root.resolve("game/config/ar1-backup.toml"));
    }

    @Test
    void defaultsAreWrittenThenReadBackWithTheCustomPathNormalized() throws Exception {
        try (GameSession game = GameSession.start(root)) {
            // The "Game folder: " line is awaited so the session has written the config before it
            // is closed and read.
            game.await("Game folder: ");
        }
        String defaults = configFile();
        assertTrue(defaults.contains("backupLimit = 20") && defaults.contains("archiveMethod = \"ZIP\""), defaults);

        // The path is padded with spaces, wrapped in quotes and written with backslashes; it must
        // come back as D:/Backups/Minecraft both in the command output and in the rewritten file.
        GameSession.writeConfig(root, defaults.replace("backupStorageMode = \"GAME_DIR\"", "backupStorageMode = \"CUSTOM\"")
                .replace("customBackupPath = \"\"", "customBackupPath = \"  \\\"D:\\\\Backups\\\\Minecraft\\\"  \""));
        String out;
        try (GameSession game = GameSession.start(root)) {
            out = game.send("world W").send("/backup path show").await("Backup location: Custom folder - D:/Backups/Minecraft");
        }
        assertTrue(configFile().contains("customBackupPath = \"D:/Backups/Minecraft\""), out);
    }

    @Test
    void anUnreadableFileIsReplacedWithDefaults() throws Exception {
        // The text cannot be parsed as TOML, so the backup must still succeed and the file must
        // afterwards hold the default limit of 20.
        GameSession.writeConfig(root, "this is [ not = toml");
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("/backup start").await("Backup created: ");
        }
        assertTrue(configFile().contains("backupLimit = 20"), configFile());
    }
}
