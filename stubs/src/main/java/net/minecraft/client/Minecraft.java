// Stand-in for Minecraft's client: game folder, options, font, the current screen, a task queue
// run each client tick, the key mappings, and the player, level and integrated server while in a
// world. What the player would see is printed to the launcher's output.
package net.minecraft.client;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;

public class Minecraft {
    /** The scaled GUI size screens are laid out in. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final Set<String> OVERLAYS = Set.of("Action bar", "Title", "Subtitle");
    private static Minecraft instance;

    public final Options options = new Options();
    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final PrintStream out;
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Last overlay text shown per kind, so a repeated progress text is printed once. */
    private final Map<String, String> shownOverlays = new ConcurrentHashMap<>();
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private boolean controlDown;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, PrintStream out) {
        this.gameDirectory = gameDirectory;
        this.out = out;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public void setControlDown(boolean controlDown) {
        this.controlDown = controlDown;
    }

    /** Opens the screen; no screen outside a world means the title screen. */
    public void setScreen(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** Queues the task for the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Leaves the world: the integrated server stops, then the screen opens. */
    public void clearClientLevel(Screen next) {
        if (singleplayerServer != null) singleplayerServer.halt();
        singleplayerServer = null;
        connection = null;
        player = null;
        level = null;
        shownOverlays.clear();
        setScreen(next);
    }

    /** Enters the world of that name under saves/, making it when missing; cheats give the player gamemaster permission. */
    public void enterWorld(String name, boolean cheats) {
        if (level != null) clearClientLevel(null);
        IntegratedServer server = new IntegratedServer(gameDirectory.toPath(), name);
        server.start();
        ClientPacketListener listener = new ClientPacketListener(this, server);
        ServerPlayer serverPlayer = new ServerPlayer(server, new ServerGamePacketListenerImpl(listener), new PermissionSet(cheats ? 4 : 0));
        listener.setServerPlayer(serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);
        singleplayerServer = server;
        connection = listener;
        player = new LocalPlayer(listener);
        level = new ClientLevel();
        setScreen(null);
    }

    /** One client tick: queued tasks, the screen's tick, then the end-of-tick event. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
        if (screen != null) screen.tick();
        if (singleplayerServer != null) singleplayerServer.setPaused(screen != null && screen.isPauseScreen());
        ClientTickEvents.END_CLIENT_TICK.invoker().accept(this);
    }

    public boolean isRunning() {
        return running;
    }

    /** Quits the game: the stopping event, then the world is left. */
    public void stop() {
        if (!running) return;
        running = false;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().accept(this);
        if (level != null) clearClientLevel(null);
    }

    /** Prints a chat line or an overlay text (title, subtitle, action bar) as the player sees it. */
    public void show(String kind, Component text) {
        String plain = text.getString().replaceAll("§.", "");
        if (OVERLAYS.contains(kind)) {
            if (plain.isEmpty()) shownOverlays.remove(kind);
            if (plain.isEmpty() || plain.equals(shownOverlays.put(kind, plain))) return;
        }
        out.println("[" + kind + "] " + plain);
    }
}
