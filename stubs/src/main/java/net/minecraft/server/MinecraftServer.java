// Stand-in for Minecraft's game server: one world folder under saves/ (made with a few files when
// missing), a server thread that runs queued tasks and ends a tick every 50 ms, the player list
// and the commands. Fires the Fabric server events in the game's order.
package net.minecraft.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final int AUTOSAVE_TICKS = 6000;

    private final Path gameDir;
    private final Path worldDir;
    private final String levelName;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;
    private volatile boolean stopped = false;
    private volatile boolean autoSave = true;
    private long tickCount;

    public MinecraftServer(Path gameDir, String levelName) {
        this.gameDir = gameDir;
        this.levelName = levelName;
        this.worldDir = gameDir.resolve("saves").resolve(levelName);
        try {
            if (!Files.isDirectory(worldDir)) createWorld();
            Files.writeString(worldDir.resolve("session.lock"), "\u2603");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
    }

    /**
     * The region file holds random bytes seeded from the level name, so they are the same for a
     * given name, rather than the chunk data Minecraft writes.
     */
    private void createWorld() throws IOException {
        Files.createDirectories(worldDir.resolve("region"));
        saveEverything(true, true, true);
        byte[] region = new byte[64 * 1024];
        new Random(levelName.hashCode()).nextBytes(region);
        Files.write(worldDir.resolve("region").resolve("r.0.0.mca"), region);
        BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) icon.setRGB(x, y, y < 40 ? 0x6FA8DC : 0x6AA84F);
        }
        ImageIO.write(icon, "png", worldDir.resolve("icon.png").toFile());
    }

    /** Starts the server thread and returns once the server has started. */
    public void start() {
        thread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runServer() {
        // Fabric's SERVER_STARTING and START_SERVER_TICK events are never fired here; only
        // SERVER_STARTED, END_SERVER_TICK, SERVER_STOPPING and SERVER_STOPPED are.
        ServerLifecycleEvents.SERVER_STARTED.invoker().accept(this);
        started.countDown();
        long nextTick = System.nanoTime();
        while (running) {
            runTasks();
            long now = System.nanoTime();
            if (now >= nextTick) {
                if (!isPaused()) {
                    tickCount++;
                    ServerTickEvents.END_SERVER_TICK.invoker().accept(this);
                    if (autoSave && tickCount % AUTOSAVE_TICKS == 0) saveEverything(true, false, false);
                }
                nextTick += TICK_NANOS;
            } else {
                LockSupport.parkNanos(Math.min(nextTick - now, TimeUnit.MILLISECONDS.toNanos(5)));
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(this);
        runTasks();
        saveEverything(true, true, true);
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(this);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Stops the server and waits until it has stopped. */
    public void halt() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A paused server runs its queued tasks but does not tick. */
    protected boolean isPaused() {
        return false;
    }

    public Path getServerDirectory() {
        return gameDir;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the server thread, else queues it there; a stopped server drops it. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else if (!stopped) tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * This writes only a two-line text level.dat with the level name and tick count and ignores
     * all three flags, where Minecraft saves players, chunks and NBT level data.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        try {
            Files.writeString(worldDir.resolve("level.dat"),
                    "LevelName: " + levelName + "\nTime: " + tickCount + "\n", StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return () -> levelName;
    }
}
