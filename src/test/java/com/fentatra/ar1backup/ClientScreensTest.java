/*
 * Exercises the client side: the backup hotkey, the Backups buttons placed on the pause menu and
 * the world list, and the backup list screen with its selection, search, favourite, delete,
 * restore, info and folder actions. Most tests use a start helper that marks the telemetry
 * question as answered so the list opens directly, then open the list from the title screen
 * through the world list. Each ui call returns the screen text it leads to, and the tests match
 * button labels, positions, rows and dialog titles in that text. Some tests also check the backup
 * folder on disk after the session closes.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hotkey, the Backups buttons the mixins add, and the backup list screen with its dialogs. */
class ClientScreensTest {
    @TempDir
    Path root;

    private Path backups() {
        return root.resolve("game/backups");
    }

    /** A game whose player has already answered the telemetry question, so the list opens directly. */
    private GameSession start(String config) throws Exception {
        // The consent flag is prepended, so the caller's config lines follow it in the same file.
        GameSession.writeConfig(root, "telemetryConsentAsked = true\n" + config);
        return GameSession.start(root);
    }

    /** Opens the backup list from the title screen's world list. */
    private static String openList(GameSession game) throws Exception {
        game.ui("click Singleplayer");
        return game.ui("click Backups");
    }

    @Test
    void hotkeyStartsABackupInAWorldOnly() throws Exception {
        String out;
        try (GameSession game = start("")) {
            // The first press happens outside any world and must not start a backup; only the
            // press inside the world counts, so exactly one start is expected.
            game.ui("key 296");
            game.ui("world W");
            game.ui("key 296");
            out = game.await("Backup created: ");
        }
        assertEquals(1, out.split("Starting backup\\.\\.\\.", -1).length - 1, out);
    }

    @Test
    void pauseMenuButtonSitsBesideBackToGameAndLeadsBack() throws Exception {
        try (GameSession game = start("")) {
            game.ui("world W");
            String pause = game.ui("esc");
            assertTrue(pause.contains("[Back to Game] at 218,98") && pause.contains("[Backups] at 426,98"), pause);
            assertTrue(game.ui("click Backups").contains("== World Backups =="));
            assertTrue(game.ui("click Back").contains("== Game Menu =="));
        }
    }

    @Test
    void worldListButtonOpensTheListAndBackReturnsThere() throws Exception {
        try (GameSession game = start("")) {
            assertTrue(game.ui("click Singleplayer").contains("[Backups] at 424,22"));
            assertTrue(game.ui("click Backups").contains("== World Backups =="));
            assertTrue(game.ui("click Back").contains("== Select World =="));
        }
    }

    @Test
    void buttonPositionsFollowTheSettings() throws Exception {
        // The first session puts the buttons at MIDDLE_LEFT and BOTTOM_RIGHT, and the second at
        // BOTTOM_CENTER and TOP_LEFT, so each placement is checked on both screens.
        try (GameSession game = start("pauseButtonPosition = \"MIDDLE_LEFT\"\nworldListButtonPosition = \"BOTTOM_RIGHT\"\n")) {
            assertTrue(game.ui("click Singleplayer").contains("[Backups] at 575,328"));
            game.ui("world W");
            assertTrue(game.ui("esc").contains("[Backups] at 154,98"));
        }
        // The config is rewritten directly here, so the consent flag has to be included again by
        // hand.
        GameSession.writeConfig(root, "telemetryConsentAsked = true\npauseButtonPosition = \"BOTTOM_CENTER\"\nworldListButtonPosition = \"TOP_LEFT\"\n");
        try (GameSession game = GameSession.start(root)) {
            assertTrue(game.ui("click Singleplayer").contains("[Backups] at 5,5"));
            game.ui("world W");
            assertTrue(game.ui("esc").contains("[Backups] at 290,328"));
        }
    }

    @Test
    void consentIsOfferedOnFirstOpening() throws Exception {
        // The helper is bypassed so the consent flag is unset and the consent screen comes first;
        // ☒ closes it without sending.
        try (GameSession game = GameSession.start(root)) {
            String consent = openList(game);
            assertTrue(consent.contains("== Anonymous Statistics ==") && consent.contains("[Send once] (inactive)"), consent);
            assertTrue(game.ui("click ☒").contains("== World Backups =="));
        }
    }

    @Test
    void rowsCoverEveryFolderFavouritesFirstWithProtectionAndIcons() throws Exception {
        Path elsewhere = root.resolve("elsewhere");
        // The manual archive is ten hours old and carries a 2024 date in its name, which the row
        // must show as "05.03.2024 14:30:00" under the name "Old World".
        Backups.zip(backups().resolve("Old_World_Manual_05-03-2024_14-30-00.zip"), 600, "level.dat");
        Backups.zip(backups().resolve("[Fav]Starred.zip"), 900, "level.dat");
        // The protected archive sits in the custom folder while backups go to the game folder, so
        // the rows must gather archives from both.
        Backups.protectedZip(elsewhere.resolve("Locked.zip"), 300, "secret123", "level.dat", "icon.png");
        String list;
        // With backupRetentionDays = 0, the old manual archive must still appear as a row.
        try (GameSession game = start("backupRetentionDays = 0\ncustomBackupPath = \"" + elsewhere + "\"\n")) {
            game.ui("world Fresh");
            game.send("/backup start").await("Backup created: ");
            game.ui("esc");
            game.ui("click Backups");
            list = game.ui("screen");
        }
        String[] rows = list.lines().filter(l -> l.startsWith("  row ")).toArray(String[]::new);
        // Expected order: the favourite first, then the new Fresh backup with its icon image, then
        // Locked with the default image and shield, then the oldest.
        assertEquals(4, rows.length, list);
        assertTrue(rows[0].contains("| ★ Starred |"), rows[0]);
        assertTrue(rows[1].startsWith("  row 2: [image backup_icon/") && rows[1].contains("| Fresh |"), rows[1]);
        assertTrue(rows[2].contains("[image textures/misc/unknown_server.png] | 🛡 Locked |"), rows[2]);
        assertTrue(rows[3].contains("| Old World | Created: 05.03.2024 14:30:00"), rows[3]);
    }

    @Test
    void searchFiltersTheRows() throws Exception {
        Backups.zip(backups().resolve("Alpha.zip"), 2, "level.dat");
        Backups.zip(backups().resolve("Beta.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            // A plain click on row 2 followed by Ctrl-clicks on rows 1 and 2 leaves two rows
            // selected, which the Delete tooltip confirms.
            game.ui("row 2");
            game.ui("ctrl-row 1");
            assertTrue(game.ui("ctrl-row 2").contains("Delete 2 selected backup(s)"));
            // Typing "alp" leaves only Alpha, shown as the selected first row, and ends the
            // multi-selection, so Delete loses its multi-row tooltip.
            String filtered = game.ui("type alp");
            assertTrue(filtered.contains("row 1 (selected): ") && filtered.contains("| Alpha |") && !filtered.contains("row 2"), filtered);
            assertTrue(filtered.contains("[Restore] at") && filtered.contains("[Delete] at 270,328\n"), "the search ends the Ctrl selection: " + filtered);
        }
    }

    @Test
    void buttonStatesFollowTheSelection() throws Exception {
        Backups.zip(backups().resolve("[Fav]Starred.zip"), 3, "level.dat");
        Backups.zip(backups().resolve("Alpha.zip"), 2, "level.dat");
        Backups.zip(backups().resolve("Beta.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            String none = openList(game);
            // With nothing selected, Restore, Delete and ★ are all inactive.
            assertTrue(none.contains("[Restore] (inactive)") && none.contains("[Delete] (inactive)") && none.contains("[★] (inactive)"), none);
            String favourite = game.ui("row 1");
            assertTrue(favourite.contains("[Restore] at") && favourite.contains("[★] at"), favourite);
            // Row 1 is the favourite, so Restore and ★ work but Delete stays inactive with the
            // reason as its tooltip.
            assertTrue(favourite.contains("[Delete] (inactive) at 270,328 - Favorite backups cannot be deleted."), favourite);
            String plain = game.ui("row 2");
            assertTrue(plain.contains("[Delete] at 270,328\n"), plain);
            // Ctrl-clicking rows 2 and 3 selects two plain rows: Restore and ★ turn inactive, and
            // Delete offers to remove both.
            game.ui("ctrl-row 2");
            String multi = game.ui("ctrl-row 3");
            assertTrue(multi.contains("[Restore] (inactive)") && multi.contains("[★] (inactive)"), multi);
            assertTrue(multi.contains("[Delete] at 270,328 - Delete 2 selected backup(s)"), multi);
            assertTrue(game.ui("row 3").contains("[Delete] at 270,328\n"), "a plain click ends the multi-selection");
        }
    }

    @Test
    void favouriteButtonRenamesToAndFromFav() throws Exception {
        Backups.zip(backups().resolve("Alpha.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            game.ui("row 1");
            // ★ renames the file with the [Fav] prefix, and a second toggle removes it again.
            assertTrue(game.ui("click ★").contains("| ★ Alpha |"));
            assertEquals(List.of("[Fav]Alpha.zip"), Backups.names(backups()));
            game.ui("row 1");
            game.ui("click ★");
        }
        assertEquals(List.of("Alpha.zip"), Backups.names(backups()));
    }

    @Test
    void deletingOneRowAsksFirst() throws Exception {
        Backups.zip(backups().resolve("Alpha.zip"), 2, "level.dat");
        Backups.zip(backups().resolve("Beta.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            // Row 1 is Beta, the newer archive, so the dialog names Beta and Alpha is the one left
            // on disk.
            game.ui("row 1");
            String dialog = game.ui("click Delete");
            assertTrue(dialog.contains("== Delete Backup ==") && dialog.contains("  Beta\n"), dialog);
            assertEquals(2, Backups.names(backups()).size());
            // The dialog's own Delete button confirms; nothing is removed before this click.
            assertTrue(game.ui("click Delete").contains("== World Backups =="));
        }
        assertEquals(List.of("Alpha.zip"), Backups.names(backups()));
    }

    @Test
    void deletingSeveralRowsListsThemAndKeepsFavourites() throws Exception {
        Backups.zip(backups().resolve("[Fav]Starred.zip"), 3, "level.dat");
        Backups.zip(backups().resolve("Alpha.zip"), 2, "level.dat");
        Backups.zip(backups().resolve("Beta.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            // All three rows are selected, but the dialog lists only the two plain ones and
            // reports the favourite as kept.
            game.ui("ctrl-row 1");
            game.ui("ctrl-row 2");
            game.ui("ctrl-row 3");
            String dialog = game.ui("click Delete");
            assertTrue(dialog.contains("== Delete Backups =="), dialog);
            assertTrue(dialog.contains("- Beta") && dialog.contains("- Alpha") && dialog.contains("1 favorite(s) will be kept"), dialog);
            assertFalse(dialog.contains("- Starred"), dialog);
            game.ui("click Delete");
        }
        assertEquals(List.of("[Fav]Starred.zip"), Backups.names(backups()));
    }

    @Test
    void deleteAllWantsTheCodeShown() throws Exception {
        Backups.zip(backups().resolve("[Fav]Starred.zip"), 2, "level.dat");
        Backups.zip(backups().resolve("Alpha.zip"), 1, "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            String dialog = game.ui("click Delete All");
            Matcher code = Pattern.compile("Enter this code to confirm: (\\d{4})").matcher(dialog);
            assertTrue(code.find(), dialog);
            // The wrong code is chosen so that it always differs from the one shown; typing six
            // digits must leave only the first four in the field.
            String wrong = code.group(1).equals("1234") ? "4321" : "1234";
            assertTrue(game.ui("type " + wrong + "99").contains("field : \"" + wrong + "\""), "four digits at most");
            // A wrong code clears the field and deletes nothing.
            assertTrue(game.ui("click Confirm").contains("field : \"\""), "a wrong code clears the field");
            assertEquals(2, Backups.names(backups()).size());
            game.ui("type " + code.group(1));
            assertTrue(game.ui("click Confirm").contains("== World Backups =="));
        }
        assertEquals(List.of("[Fav]Starred.zip"), Backups.names(backups()));
    }

    @Test
    void restoreFromTheTitleScreenReturnsToTheList() throws Exception {
        Backups.zip(backups().resolve("Alpha.zip"), 1, "level.dat", "region/r.0.0.mca");
        try (GameSession game = start("")) {
            openList(game);
            game.ui("row 1");
            assertTrue(game.ui("click Restore").contains("== Restore Backup =="));
            assertTrue(game.ui("click Restore").contains("== Restoring Backup =="));
            // The list screen was already shown once before the restore, so the await takes 2 as
            // its second argument.
            game.await("== World Backups ==", 2);
        }
        // The archive is extracted into a new save named after it with _Restored appended.
        assertTrue(Files.isRegularFile(root.resolve("game/saves/Alpha_Restored/region/r.0.0.mca")));
    }

    @Test
    void restoreInAWorldLeavesItAndEndsAtTheTitleScreen() throws Exception {
        String out;
        try (GameSession game = start("")) {
            game.ui("world W");
            game.send("/backup start").await("Backup created: ");
            game.ui("esc");
            game.ui("click Backups");
            game.ui("row 1");
            game.ui("click Restore");
            game.ui("click Restore");
            // Restoring inside a world leaves the world, so the title screen must appear after the
            // restoring screen.
            out = game.await("== Minecraft ==");
        }
        assertTrue(out.indexOf("== Restoring Backup ==") < out.lastIndexOf("== Minecraft =="), out);
        assertTrue(Files.isRegularFile(root.resolve("game/saves/W_Restored/level.dat")));
    }

    @Test
    void aProtectedArchiveWithoutItsPasswordShowsTheError() throws Exception {
        // No password file exists here, so restoring the encrypted archive must raise the error
        // dialog.
        Backups.protectedZip(backups().resolve("Locked.zip"), 1, "secret123", "level.dat");
        try (GameSession game = start("")) {
            openList(game);
            // The short wait comes before the row is selected and Restore is clicked.
            game.ui("wait 300");
            game.ui("row 1");
            String error = game.ui("click Restore");
            assertTrue(error.contains("== Error ==") && error.contains("No password is stored for this archive"), error);
            assertTrue(game.ui("click OK").contains("== World Backups =="));
        }
    }

    @Test
    void infoPopupOpensAndCloses() throws Exception {
        try (GameSession game = start("")) {
            openList(game);
            assertTrue(game.ui("click Info").contains("== About AR1 Backup =="));
            assertTrue(game.ui("click ☒").contains("== World Backups =="));
        }
    }

    @Test
    void openFolderHandsTheFolderToTheDesktop() throws Exception {
        try (GameSession game = start("")) {
            openList(game);
            game.ui("click Open Folder");
            game.ui("wait 500");
        }
        // Opening the folder must leave this marker file in the backup folder.
        assertTrue(Files.exists(backups().resolve("opened-by-xdg-open")), "the test's xdg-open was asked to open the folder");
    }

    @Test
    void theListPicksUpNewBackupsWithinThreeSeconds() throws Exception {
        try (GameSession game = start("")) {
            // Later.zip is written while the list is open, and it must appear within 3.5 s without
            // reopening the screen.
            assertTrue(openList(game).contains("(empty list)"));
            Backups.zip(backups().resolve("Later.zip"), 0, "level.dat");
            game.ui("wait 3500");
            assertTrue(game.ui("screen").contains("| Later |"));
        }
    }
}
