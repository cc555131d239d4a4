/*
 * Drives /backup restore through a live GameSession and checks the folders it leaves under
 * game/saves. Archives come either from a real /backup start or from the Backups.zip helper, and
 * each restore is followed by awaiting its chat line so the file checks run only after the restore
 * has finished.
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

/** /backup restore, and the rules for where a restored world goes. */
class RestoreTest {
    @TempDir
    Path root;

    private Path saves() {
        return root.resolve("game/saves");
    }

    @Test
    void restoreExtractsBesideTheWorldAndReplacesOnlyWithTheFlag() throws Exception {
        String out;
        try (GameSession game = GameSession.start(root)) {
            // Waiting for the created line makes sure the archive exists before its name is read
            // from the backups folder.
            game.send("world Test World").send("/backup start").await("Backup created: ");
            String name = Backups.names(root.resolve("game/backups")).get(0);
            game.send("/backup restore " + name).await("[Chat] [AR1 Backup] Restored " + name);
            // The restore goes into a folder named after the world plus _Restored, beside the
            // original world, which is left alone.
            Path restored = saves().resolve("Test World_Restored");
            assertTrue(Files.isRegularFile(restored.resolve("region/r.0.0.mca")));
            Files.writeString(restored.resolve("marker.txt"), "left from before");

            // Without -r the restore is refused while the target exists; the marker file proves
            // nothing was touched.
            game.send("/backup restore " + name).await("already exists. Add -r to overwrite it.");
            assertTrue(Files.exists(restored.resolve("marker.txt")));
            // Count 2 because the first Restored line is still in the output; only a second one
            // shows this restore finished.
            game.send("/backup restore " + name + " -r").await("[Chat] [AR1 Backup] Restored " + name, 2);
            assertFalse(Files.exists(restored.resolve("marker.txt")));
            assertEquals(List.of("icon.png", "level.dat", "region"), Backups.names(restored));

            out = game.send("/backup restore Missing.zip").await("Backup not found: Missing.zip");
        }
        // The notice about deleting the existing folder is checked after close, in the output
        // captured by the last await.
        assertTrue(out.contains("Deleted the existing folder Test World_Restored"), out);
    }

    @Test
    void restoreNamesTheFolderFromTheCleanedFileName() throws Exception {
        // The [Fav] prefix, the _Manual tag and the timestamp are dropped and the underscore in
        // the world name becomes a space, giving My World_Restored.
        Backups.zip(root.resolve("game/backups/[Fav]My_World_Manual_01-02-2024_10-00-00.zip"), 1, "level.dat", "region/r.0.0.mca");
        try (GameSession game = GameSession.start(root)) {
            game.send("world W").send("/backup restore [Fav]My_World_Manual_01-02-2024_10-00-00.zip");
            game.await("into the world folder My World_Restored.");
        }
        assertTrue(Files.isRegularFile(saves().resolve("My World_Restored/region/r.0.0.mca")));
    }

    @Test
    void restoreRefusesAnEntryThatLeavesTheWorldFolder() throws Exception {
        Backups.zip(root.resolve("game/backups/Evil.zip"), 1, "level.dat", "../escaped.txt");
        String out;
        try (GameSession game = GameSession.start(root)) {
            out = game.send("world W").send("/backup restore Evil.zip").await("Restore failed: Invalid restore path.");
            // Gives the failed restore time to remove its partly restored folder before the checks
            // below.
            Thread.sleep(300);
        }
        assertFalse(Files.exists(saves().resolve("escaped.txt")), out);
        assertFalse(Files.exists(saves().resolve("Evil_Restored")), "the partly restored folder is removed");
    }
}
