package com.fentatra.ar1backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import standin.launch.Launch;

/**
 * A game started through the launcher, as a player starts it, on its own game folder with the
 * user's home in the same temporary folder. Input goes in line by line; the printed output is kept.
 */
final class GameSession implements AutoCloseable {
    private static final long TIMEOUT_MS = 20_000;

    final Path gameDir;
    private final StringBuilder output = new StringBuilder();
    private final PipedOutputStream input = new PipedOutputStream();
    private final Thread thread;

    private GameSession(Path root) throws IOException {
        this.gameDir = root.resolve("game");
        System.setProperty("user.home", root.resolve("home").toString());
        Files.createDirectories(root.resolve("home"));
        BufferedReader in = new BufferedReader(new InputStreamReader(new PipedInputStream(input, 1 << 16), StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (output) {
                    output.append(new String(b, off, len, StandardCharsets.UTF_8));
                    output.notifyAll();
                }
            }
        }, true, StandardCharsets.UTF_8);
        thread = new Thread(() -> {
            try {
                Launch.run(new String[]{"--gameDir", gameDir.toString()}, in, out);
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }, "Game");
        thread.start();
    }

    /** Starts a game on root/game, with root/home as the user's home. */
    static GameSession start(Path root) throws IOException {
        return new GameSession(root);
    }

    /** Writes the config file before the game starts. */
    static void writeConfig(Path root, String toml) throws IOException {
        Path file = root.resolve("game/config/ar1-backup.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, toml);
    }

    GameSession send(String line) throws IOException {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
        return this;
    }

    private int marks;

    /** Sends a line and returns what the game printed for it, once it has finished (screens included). */
    String ui(String line) throws IOException, InterruptedException {
        int from = output().length();
        String mark = "> # done " + (++marks);
        send(line).send(mark.substring(2));
        String all = await(mark);
        return all.substring(from, all.indexOf(mark, from));
    }

    /** Waits until the output holds the text count times, and returns the output. */
    String await(String text, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (output) {
            while (occurrences(output.toString(), text) < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("Timed out waiting for \"" + text + "\" in:\n" + output);
                output.wait(left);
            }
            return output.toString();
        }
    }

    String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    private static int occurrences(String haystack, String needle) {
        int count = 0;
        for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + 1)) count++;
        return count;
    }

    /** Quits the game and waits until it has stopped. */
    @Override
    public void close() throws Exception {
        if (thread.isAlive()) send("quit");
        thread.join(TimeUnit.SECONDS.toMillis(20));
        input.close();
    }
}
