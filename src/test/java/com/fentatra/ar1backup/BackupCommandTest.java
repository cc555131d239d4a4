/*
 * Drives the /backup chat commands in a running game session and checks both the chat and
 * action-bar output and the archives left on disk afterwards. Most tests write a config,
 * optionally seed the backup folder or the password file, type commands, then await a closing
 * message before asserting on the collected output. Archives are inspected with java.util.zip for
 * plain ones and with zip4j for encrypted ones. The tests cover the storage path, deletion
 * confirmation, gamemaster rights and tab completion.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /backup commands, typed by the player in a world. */
class BackupCommandTest {
    /**
     * The password store holds one active password whose history entry lists no archives; the
     * password-mode test expects the new archive's name to be added, and the list test fills in
     * Locked.zip.
     */
    private static final String PASSWORDS = """
            {"activePassword": "secret123", "passwordHistory": [{"password": "secret123", "created": "2026-01-01T00:00:00Z", "archives": []}], "allUsedPasswords": ["secret123"]}""";

    @TempDir
    Path root;

    private Path backups() {
        return root.resolve("game/backups");
    }

    private Path passwordFile() {
        // This is the file the password tests write and read; it sits under the session's home
        // folder, not under the game folder.
        return root.resolve("home/Documents/AR1 Backup PASSWORDS/passwords.json");
    }

    @Test
    void startZipsTheWorldOnceAtATime() throws Exception {
        String out;
        try (GameSession game = GameSession.start(root)) {
            // The second start arrives while the first is still running, so it must be refused and
            // only one archive may appear.
            game.send("world Test World").send("/backup start").send("/backup start");
            out = game.await("Backup created: ");
        }
        assertTrue(out.contains("[Chat] [AR1 Backup] Starting backup..."), out);
        assertTrue(out.contains("A backup is already running."), out);
        assertTrue(out.contains("[Action bar] Creating backup ■■■■■■"), out);

        List<String> zips = Backups.names(backups());
        assertEquals(1, zips.size());
        // The space in "Test World" becomes an underscore, and the stamp follows the same
        // dd-MM-yyyy_HH-mm-ss pattern as Backups.name.
        assertTrue(zips.get(0).matches("Test_World_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}\\.zip"), zips.get(0));
        try (ZipFile zip = new ZipFile(backups().resolve(zips.get(0)).toFile())) {
            Map<String, Integer> methods = zip.stream().collect(Collectors.toMap(ZipEntry::getName, ZipEntry::getMethod));
            // Entries are wrapped in the world folder; level.dat and region files are stored
            // uncompressed, while icon.png is deflated.
            assertEquals(Map.of("Test_World/level.dat", ZipEntry.STORED, "Test_World/region/r.0.0.mca", ZipEntry.STORED,
                    "Test_World/icon.png", ZipEntry.DEFLATED), methods);
        }
    }

    @Test
    void progressGoesToTheSubtitleWhenChosen() throws Exception {
        // SUBTITLE moves the progress bar off the action bar, and wrapInWorldFolder = false puts
        // entries at the archive root.
        GameSession.writeConfig(root, "progressDisplayType = \"SUBTITLE\"\nwrapInWorldFolder = false\n");
        String out;
        try (GameSession game = GameSession.start(root)) {
            out = game.send("world W").send("/backup start").await("Backup created: ");
        }
        assertTrue(out.contains("[Subtitle] Creating backup ■■■■■■"), out);
        assertFalse(out.contains("[Action bar]"), out);
        try (ZipFile zip = new ZipFile(backups().resolve(Backups.names(backups()).get(0)).toFile())) {
            assertTrue(zip.getEntry("level.dat") != null, "entries sit at the root without wrapInWorldFolder");
        }
    }

    @Test
    void fullDiskRefusesTheBackup() throws Exception {
        Path small = Files.createDirectories(root.resolve("small"));
        // A 16 MB tmpfs is far below the 1 GB that LEVEL_1 asks for; mounting needs privileges, so
        // the test is skipped where mount fails.
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=16m", "tmpfs", small.toString()).start();
        assumeTrue(mount.waitFor() == 0, "a small file system cannot be mounted here");
        try {
            // The custom path is quoted into the TOML string, so the custom folder must be the
            // small mount.
            GameSession.writeConfig(root, "backupStorageMode = \"CUSTOM\"\ncustomBackupPath = \"" + small + "\"\nfreeSpaceCheck = \"LEVEL_1\"\n");
            String out;
            try (GameSession game = GameSession.start(root)) {
                out = game.send("world W").send("/backup start").await("Not enough free space");
            }
            assertTrue(out.contains("at least 1 GB is required"), out);
            assertEquals(List.of(), Backups.names(small));
        } finally {
            // The unmount sits in finally so the mount is removed even when an assertion fails.
            new ProcessBuilder("umount", small.toString()).start().waitFor();
        }
    }

    @Test
    void passwordModeWritesAnAesArchiveAndRecordsIt() throws Exception {
        GameSession.writeConfig(root, "archiveMethod = \"ZIP_PASSWORD\"\n");
        Files.createDirectories(passwordFile().getParent());
        Files.writeString(passwordFile(), PASSWORDS);
        String out;
        try (GameSession game = GameSession.start(root)) {
            out = game.send("world W").send("/backup start").await("Password-protected backup created: ");
        }
        String name = Backups.names(backups()).get(0);
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(backups().resolve(name).toFile())) {
            assertTrue(zip.isEncrypted(), out);
            for (FileHeader header : zip.getFileHeaders()) assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
        }
        // The archive name must appear as a quoted JSON string in the password file after the
        // backup.
        assertTrue(Files.readString(passwordFile()).contains("\"" + name + "\""));
    }

    @Test
    void passwordModeWithoutAPasswordRefuses() throws Exception {
        // No password file is written, so password mode has no password and must leave the folder
        // empty.
        GameSession.writeConfig(root, "archiveMethod = \"ZIP_PASSWORD\"\n");
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("/backup start").await("The archive password is missing or invalid.");
        }
        assertEquals(List.of(), Backups.names(backups()));
    }

    @Test
    void listAndInfoShowPlainAndProtectedArchives() throws Exception {
        // Two tiny entries make an archive whose size prints as 0.00 MB.
        Backups.zip(backups().resolve("Plain.zip"), 5, "level.dat", "region/r.0.0.mca");
        Files.createDirectories(passwordFile().getParent());
        // Listing Locked.zip under the password's archives is what the shield marker in the list
        // output is checked against.
        Files.writeString(passwordFile(), PASSWORDS.replace("\"archives\": []", "\"archives\": [\"Locked.zip\"]"));
        Backups.protectedZip(backups().resolve("Locked.zip"), 1, "secret123", "a.txt", "b.txt", "c.txt");
        String out;
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("/backup list").send("/backup info Plain.zip");
            game.send("/backup info Locked.zip").send("/backup info Missing.zip");
            out = game.await("Backup not found: Missing.zip");
        }
        assertTrue(out.contains("[Chat] - Plain.zip (0.00 MB)"), out);
        assertTrue(out.contains("[Chat] - 🛡 Locked.zip"), out);
        assertTrue(out.contains("Backup details: Plain.zip\n[Chat] Size: 0.00 MB\n[Chat] Date: "), out);
        assertTrue(out.contains("[Chat] Files: 2"), out);
        assertTrue(out.contains("Backup details: Locked.zip"), out);
        // Locked.zip holds three entries, so the file count of 3 is read even though the archive
        // is encrypted.
        assertTrue(out.contains("[Chat] Files: 3"), out);
    }

    @Test
    void deleteWaitsForConfirmationAndKeepsFavourites() throws Exception {
        Backups.zip(backups().resolve("[Fav]W_fav.zip"), 30, "level.dat");
        Backups.zip(backups().resolve("W_old.zip"), 20, "level.dat");
        String out;
        try (GameSession game = GameSession.start(root)) {
            // "delete last" only asks for confirmation; no answer comes, so it times out and both
            // archives remain.
            game.send("world W").send("/backup delete last");
            game.await("Deletion was not confirmed in time");
            assertEquals(2, Backups.names(backups()).size());
            // The first confirm arrives after the timeout and finds nothing pending; the second
            // confirms "delete all".
            game.send("/backup delete confirm").send("/backup delete all").send("/backup delete confirm");
            out = game.await("All backups in the current folder were deleted.");
        }
        assertTrue(out.contains("There is no deletion waiting for confirmation."), out);
        // The favourite notice must come directly before the final message, with nothing printed
        // between them.
        assertTrue(out.contains("Favorite backups were not deleted.\n[Chat] [AR1 Backup] All backups"), out);
        assertEquals(List.of("[Fav]W_fav.zip"), Backups.names(backups()));
    }

    @Test
    void deleteWithoutConfirmationIsImmediate() throws Exception {
        GameSession.writeConfig(root, "confirmDeletion = false\n");
        Backups.zip(backups().resolve("[Fav]W_fav.zip"), 1, "level.dat");
        // W_c has the newest modification time (10 minutes ago), so "delete last" picks it.
        Backups.zip(backups().resolve("W_a.zip"), 30, "level.dat");
        Backups.zip(backups().resolve("W_b.zip"), 20, "level.dat");
        Backups.zip(backups().resolve("W_c.zip"), 10, "level.dat");
        String out;
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("/backup delete last");
            out = game.await("Deleted the latest backup: W_c.zip");
            // "delete all /" names the drive "/", and only W_a and W_b are left to delete there,
            // giving the count of 2.
            game.send("/backup delete all /");
            out = game.await("Favorite backups were not deleted.");
        }
        assertTrue(out.contains("Deleted 2 backup(s) on drive /."), out);
        assertEquals(List.of("[Fav]W_fav.zip"), Backups.names(backups()));
    }

    @Test
    void pathSetIsSavedAndUsedByTheNextBackup() throws Exception {
        Path custom = root.resolve("elsewhere");
        String out;
        try (GameSession game = GameSession.start(root)) {
            // The path is quoted because the temp directory may contain spaces.
            game.send("world W").send("/backup path set \"" + custom + "\"").send("/backup path show");
            game.await("Backup location: Custom folder - " + custom);
            game.send("/backup start").await("Backup created: ");
            // "path game" switches back to the game folder, yet the custom path stays written in
            // the config.
            game.send("/backup path game").send("/backup path show");
            out = game.await("Backup location: Game folder - " + backups());
        }
        assertTrue(out.contains("Backup folder set to: " + custom), out);
        assertEquals(1, Backups.names(custom).size());
        assertEquals(List.of(), Backups.names(backups()));
        String config = Files.readString(root.resolve("game/config/ar1-backup.toml"));
        assertTrue(config.contains("customBackupPath = \"" + custom + "\""), config);
        assertTrue(config.contains("backupStorageMode = \"GAME_DIR\""), config);
    }

    @Test
    void resetStopsTheRunningBackup() throws Exception {
        String out;
        try (GameSession game = GameSession.start(root)) {
            // The first reset finds nothing running; the second stops the backup that was just
            // started.
            game.send("world W").send("/backup reset").send("/backup start").send("/backup reset");
            out = game.await("The running backup was stopped and its unfinished file removed.");
            // The pause gives a backup that was not stopped time to report "Backup created", which
            // must not happen.
            Thread.sleep(1500);
            out = game.output();
        }
        assertTrue(out.contains("No backup is running."), out);
        assertFalse(out.contains("Backup created"), out);
        assertEquals(List.of(), Backups.names(backups()));
    }

    @Test
    void onlyGamemastersMayChangeBackups() throws Exception {
        Backups.zip(backups().resolve("W_a.zip"), 1, "level.dat");
        String out;
        try (GameSession game = GameSession.start(root)) {
            // Without cheats the player is not a gamemaster, so the four commands in the loop fail
            // to parse, and the output shows each one cut off with the <--[HERE] marker.
            game.send("world W --no-cheats");
            for (String command : List.of("delete last", "restore W_a.zip", "path show", "reset")) {
                game.send("/backup " + command);
            }
            // info, list and start stay open to any player, so they must all succeed.
            game.send("/backup info W_a.zip").send("/backup list").send("/backup start");
            out = game.await("Backup created: ");
        }
        for (String command : List.of("delete last", "restore W_a.zip", "path show", "reset")) {
            assertTrue(out.contains("[Chat] backup " + command + "<--[HERE]"), out);
        }
        assertTrue(out.contains("Backup details: W_a.zip"), out);
        assertTrue(out.contains("[Chat] - W_a.zip"), out);
    }

    @Test
    void completionOffersFilesNewestFirstTheFlagAndDrives() throws Exception {
        // Both the name stamps and the modification times put newer ahead of older, and the
        // suggestions must list newer first.
        String older = Backups.name("W", LocalDateTime.now().minusDays(2));
        String newer = Backups.name("W", LocalDateTime.now().minusDays(1));
        Backups.zip(backups().resolve(older), 60, "level.dat");
        Backups.zip(backups().resolve(newer), 30, "level.dat");
        String out;
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("tab /backup restore ").send("tab /backup info ");
            // A lone "-" after a file name must complete to the "-r" flag, and "delete all " must
            // offer drives such as "/".
            game.send("tab /backup restore " + newer + " -").send("tab /backup delete all ");
            out = game.await("[Suggestion] /backup delete all /");
        }
        assertTrue(out.contains("[Suggestion] /backup restore " + newer + "\n[Suggestion] /backup restore " + older), out);
        assertTrue(out.contains("[Suggestion] /backup info " + newer + "\n[Suggestion] /backup info " + older), out);
        assertTrue(out.contains("[Suggestion] /backup restore " + newer + " -r"), out);
    }
}
