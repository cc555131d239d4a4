/*
 * Checks the backups the mod starts by itself and the cleanup run when a world opens, each test
 * writing a config into a temporary root before starting a game session there. The first two tests
 * differ only in backupWhilePaused, which picks whether an open pause menu stops the automatic
 * backups. The third lays out aged archives beforehand and checks which of them survive.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backups the mod starts by itself, and the cleanup after start and after each backup. */
class AutoBackupTest {
    @TempDir
    Path root;

    @Test
    void wallClockModeBacksUpOnItsOwnEvenWhilePaused() throws Exception {
        // With backupWhilePaused = true, the backup must still start after the pause menu has
        // opened.
        GameSession.writeConfig(root, "backupWhilePaused = true\nbackupIntervalMinutes = 0\n");
        try (GameSession game = GameSession.start(root)) {
            game.ui("world W");
            assertTrue(game.ui("esc").contains("== Game Menu =="));
            game.await("Starting automatic backup...");
            game.await("Backup created: ");
        }
    }

    @Test
    void tickModeBacksUpOnItsOwnButNotWhilePaused() throws Exception {
        GameSession.writeConfig(root, "backupWhilePaused = false\nbackupIntervalMinutes = 0\n");
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").await("Backup created: ");
            game.ui("esc");
            game.ui("wait 300");
            // Starts are counted after a short settle, and 2500 ms more of pause must add none;
            // the full output is the failure message.
            int started = starts(game.output());
            game.ui("wait 2500");
            assertEquals(started, starts(game.output()), game.output());
        }
    }

    private static int starts(String output) {
        // The limit of -1 keeps trailing empty parts, so a marker at the very end still counts: "a
        // X b X" splits into three parts, giving 2.
        return output.split("Starting automatic backup\\.\\.\\.", -1).length - 1;
    }

    @Test
    void cleanupDropsExpiredThenOldestBeyondTheLimitButNeverFavourites() throws Exception {
        // Automatic backups are off, so the only change to the folder comes from the cleanup.
        GameSession.writeConfig(root, "autoBackupEnabled = false\nbackupLimit = 5\nbackupRetentionDays = 10\n");
        Path backups = root.resolve("game/backups");
        LocalDateTime now = LocalDateTime.now();
        // The 40-day-old archive is past the 10-day retention, and the 50-day-old favourite is
        // older still but carries the [Fav] prefix.
        String expired = Backups.name("W", now.minusDays(40));
        String favourite = "[Fav]" + Backups.name("W", now.minusDays(50));
        Backups.zip(backups.resolve(expired), 0, "level.dat");
        Backups.zip(backups.resolve(favourite), 0, "level.dat");
        String[] recent = new String[6];
        // Six archives from 6 down to 1 hour old give seven left after expiry; a limit of 5 then
        // drops the two oldest non-favourites, recent[0] and recent[1].
        for (int i = 0; i < 6; i++) {
            recent[i] = Backups.name("W", now.minusHours(6 - i));
            Backups.zip(backups.resolve(recent[i]), 0, "level.dat");
        }
        String out;
        try (GameSession game = GameSession.start(root)) {
            out = game.send("world W").await("Backup limit of 5 reached");
        }
        assertTrue(out.contains("Deleted expired backup: " + expired), out);
        // The favourite counts toward the five kept. The expectation is sorted because
        // Backups.names returns sorted names.
        assertEquals(List.of(favourite, recent[2], recent[3], recent[4], recent[5]).stream().sorted().toList(), Backups.names(backups));
    }
}
