/*
 * Runs the game against a local HTTP receiver that answers each POST with a chosen status and logs
 * "Received POST" to a buffer, and checks consent handling and when reports are sent. The endpoint
 * reaches the game through the ar1backup.telemetry.endpoint system property, which is cleared
 * after each test along with the server. Outcomes are read from the receiver's log, the saved
 * ar1-backup.toml and, for failures, the debug log.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.telemetry.TelemetryReceiver;

/** The telemetry consent screen and the reports sent to the receiver on this machine. */
class TelemetryTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    Path root;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer receiver;

    /** Starts the receiver, answering with that status, and points the game's reports at it. */
    private void receiver(int status) throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back to build the
        // endpoint URL.
        receiver = TelemetryReceiver.start(0, status, new PrintStream(received, true));
        System.setProperty("ar1backup.telemetry.endpoint", "http://localhost:" + receiver.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopReceiver() {
        if (receiver != null) receiver.stop(0);
        System.clearProperty("ar1backup.telemetry.endpoint");
    }

    private int reports() {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of POSTs even if the log ends with the marker.
        return received.toString().split("Received POST", -1).length - 1;
    }

    private String config() throws Exception {
        return Files.readString(root.resolve("game/config/ar1-backup.toml"));
    }

    private static String openList(GameSession game) throws Exception {
        // Returns the screen shown after clicking Backups, which is the consent question while
        // consent has not been asked.
        game.ui("click Singleplayer");
        return game.ui("click Backups");
    }

    @Test
    void acceptWaitsForTheEndOfTheTextThenEnablesSavesAndSends() throws Exception {
        receiver(200);
        try (GameSession game = GameSession.start(root)) {
            // The accept button stays inactive until the text has been scrolled to its end.
            assertTrue(openList(game).contains("[Always allow] (inactive)"));
            assertTrue(game.ui("click Always allow").contains("(button Always allow is inactive)"));
            assertTrue(game.ui("scroll 30").contains("[Always allow] at"));
            assertTrue(game.ui("click Always allow").contains("== World Backups =="));
            // Gives the report time to arrive before the session closes.
            game.ui("wait 1000");
        }
        assertEquals(1, reports(), received.toString());
        // With no config written, the report carries a backup_limit of 20.
        assertTrue(received.toString().contains("\"backup_limit\":20"), received.toString());
        assertTrue(config().contains("telemetryEnabled = true") && config().contains("telemetryConsentAsked = true"), config());
        // An accepted report sets telemetryLastSent to a time other than 0.
        assertFalse(config().contains("telemetryLastSent = 0\n"), config());
    }

    @Test
    void oneTimeSendsOnceAndKeepsTelemetryOff() throws Exception {
        receiver(200);
        try (GameSession game = GameSession.start(root)) {
            openList(game);
            game.ui("scroll 30");
            game.ui("click Send once");
            game.ui("wait 1000");
        }
        assertEquals(1, reports(), received.toString());
        // Send once leaves telemetry disabled and records a decline time, the value the
        // fourteen-day check reads.
        assertTrue(config().contains("telemetryEnabled = false") && !config().contains("telemetryDeclineTimestamp = 0\n"), config());
    }

    @Test
    void closingDismissesTheQuestionForTheSession() throws Exception {
        try (GameSession game = GameSession.start(root)) {
            openList(game);
            game.ui("click ☒");
            game.ui("click Info");
            assertTrue(game.ui("click ☒").contains("== World Backups =="));
        }
        // Closing the question with ☒ is not saved as an answer, so the file still says it was not
        // asked.
        assertTrue(config().contains("telemetryConsentAsked = false"), config());
    }

    @Test
    void aDeclineOlderThanFourteenDaysAsksAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Thirteen days after a decline the list opens directly; at fifteen days the question
        // appears again.
        GameSession.writeConfig(root, "telemetryConsentAsked = true\ntelemetryDeclineTimestamp = " + (now - 13 * DAY) + "\n");
        try (GameSession game = GameSession.start(root)) {
            assertTrue(openList(game).contains("== World Backups =="));
        }
        GameSession.writeConfig(root, "telemetryConsentAsked = true\ntelemetryDeclineTimestamp = " + (now - 15 * DAY) + "\n");
        try (GameSession game = GameSession.start(root)) {
            assertTrue(openList(game).contains("== Anonymous Statistics =="));
        }
    }

    @Test
    void clientStartSendsWhenAWeekHasPassed() throws Exception {
        receiver(200);
        // Eight days since the last send is past the weekly interval, so the start-up check sends
        // one report.
        long lastWeek = System.currentTimeMillis() - 8 * DAY;
        GameSession.writeConfig(root, "telemetryEnabled = true\ntelemetryLastSent = " + lastWeek + "\n");
        try (GameSession game = GameSession.start(root)) {
            // The session does nothing but wait, so any report comes from the start-up check
            // alone.
            game.ui("wait 6500");
        }
        assertEquals(1, reports(), received.toString());
        assertFalse(config().contains("telemetryLastSent = " + lastWeek), config());
    }

    @Test
    void clientStartSkipsWithinAWeek() throws Exception {
        receiver(200);
        // One day since the last send is inside the week, so no report goes out.
        GameSession.writeConfig(root, "telemetryEnabled = true\ntelemetryLastSent = " + (System.currentTimeMillis() - DAY) + "\n");
        try (GameSession game = GameSession.start(root)) {
            game.ui("wait 6500");
        }
        assertEquals(0, reports(), received.toString());
    }

    @Test
    void aRefusedReportIsLoggedAndNotCounted() throws Exception {
        // With 503 the receiver still logs the POST, but the report counts as refused, so
        // telemetryLastSent stays 0.
        receiver(503);
        Path log = root.resolve("debug.log");
        GameSession.writeConfig(root, "telemetryEnabled = true\nsaveDebugLog = true\ndebugLogPath = \"" + log + "\"\n");
        try (GameSession game = GameSession.start(root)) {
            game.ui("wait 6500");
        }
        assertEquals(1, reports(), received.toString());
        assertTrue(config().contains("telemetryLastSent = 0"), config());
        assertTrue(Files.readString(log).contains("[WARN] Telemetry report was not accepted, HTTP status 503"));
    }

    @Test
    void noServerIsLoggedAndNotCounted() throws Exception {
        receiver(200);
        // Stopping the server frees its port, so the endpoint points at a port with no server.
        receiver.stop(0);
        Path log = root.resolve("debug.log");
        GameSession.writeConfig(root, "telemetryEnabled = true\nsaveDebugLog = true\ndebugLogPath = \"" + log + "\"\n");
        try (GameSession game = GameSession.start(root)) {
            game.ui("wait 6500");
        }
        assertTrue(config().contains("telemetryLastSent = 0"), config());
        assertTrue(Files.readString(log).contains("[WARN] Could not send the telemetry report: "));
    }
}
