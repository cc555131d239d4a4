/*
 * Checks the mod's own log output, both through a full game session and through direct ModLogger
 * calls: which levels reach the debug log file, how that file's path is read, and how placeholders
 * and a trailing throwable are rendered. Each test sets AR1Backup.CONFIG, either by writing the
 * config file before the game starts or by assigning a ModConfig, and the AfterEach hook clears it
 * again.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentatra.ar1backup.config.ModConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own log lines: when they appear, where they go and how they are filled in. */
class LoggingTest {
    @TempDir
    Path root;

    @AfterEach
    void forgetConfig() {
        // The config is a static field, so without this it would carry over into whichever test
        // runs next in the same JVM.
        AR1Backup.CONFIG = null;
    }

    @Test
    void devLoggingShowsInfoLinesAndTheDebugLogKeepsThem() throws Exception {
        Path log = root.resolve("logs/debug.log");
        GameSession.writeConfig(root, "devLoggingEnabled = true\nsaveDebugLog = true\ndebugLogPath = \"" + log + "\"\n");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is captured so the console copy of the log line can be checked; the
        // finally block restores it even if the session fails.
        System.setErr(new PrintStream(captured, true));
        try (GameSession game = GameSession.start(root)) {
            // Entering and leaving a world is what produces the cancellation line, and awaiting
            // the title screen makes sure leaving has finished before the session closes.
            game.send("world W").send("leave").await("== Minecraft ==");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Cancelling running backup and restore operations"), captured.toString());
        assertTrue(Files.readString(log).contains("[INFO] Cancelling running backup and restore operations"));
    }

    @Test
    void infoLinesStayHiddenWithoutDevLogging() throws Exception {
        Path log = root.resolve("debug.log");
        AR1Backup.CONFIG = new ModConfig();
        AR1Backup.CONFIG.saveDebugLog = true;
        // The path is wrapped in double quotes; the file read below shows the logger still finds
        // it, so the quotes are stripped.
        AR1Backup.CONFIG.debugLogPath = "\"" + log + "\"";
        // With developer logging left at its ModConfig default, only the warning below reaches the
        // file.
        ModLogger.info("shown {}", 1);
        ModLogger.warn("warned {}", 2);
        assertEquals("[WARN] warned 2" + System.lineSeparator(), Files.readString(log));
    }

    @Test
    void placeholdersFillInOrderAndATrailingErrorAddsItsTrace() throws IOException {
        Path dir = root.resolve("logs");
        Files.createDirectories(dir);
        AR1Backup.CONFIG = new ModConfig();
        AR1Backup.CONFIG.saveDebugLog = true;
        // A directory as debugLogPath makes the logger write ar1backup_debug.log inside it, as
        // read below.
        AR1Backup.CONFIG.debugLogPath = dir.toString();
        // Placeholders fill left to right: a missing argument leaves the second {} as it is, extra
        // arguments are appended with spaces ("no placeholders 3 4"), and a final exception is
        // printed as a stack trace on the following lines.
        ModLogger.warn("a {} b {}", 1);
        ModLogger.warn("c {}", 1, 2);
        ModLogger.warn("no placeholders", 3, 4);
        ModLogger.error("failed {}", "x", new IllegalStateException("boom"));
        String log = Files.readString(dir.resolve("ar1backup_debug.log"));
        assertTrue(log.startsWith(String.join(System.lineSeparator(),
                "[WARN] a 1 b {}", "[WARN] c 1", "[WARN] no placeholders 3 4", "[ERROR] failed x",
                "java.lang.IllegalStateException: boom")), log);
        // Confirms the exception was not used as a placeholder argument or appended as text.
        assertFalse(log.contains("failed x boom"), log);
    }
}
