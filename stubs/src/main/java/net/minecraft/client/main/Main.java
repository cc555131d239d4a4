// Stand-in for the game's main class: loads the mods as Fabric would (the "main", then the
// "client" entrypoints of fabric.mod.json), opens the title screen, then plays the player's part
// from the console, one input line at a time, printing what the player would see. "help" lists
// the input it takes.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;

public class Main {
    private static final String HELP = """
            Input, one line at a time:
              world <name> [--no-cheats]  enter the world saves/<name> (made when missing); cheats give gamemaster permission
              leave                       leave the world to the title screen
              /<command>                  send a command as the player, e.g. /backup start
              tab /<partial command>      ask for completions, e.g. tab /backup restore\s
              screen                      print the current screen
              click <label>               click the button with that label
              row <n> | ctrl-row <n>      click list row n, or Ctrl-click it
              type <text>                 replace the text of the screen's text field
              scroll <n>                  turn the mouse wheel n notches down (negative: up) over the screen's middle
              set <n> <value>             change entry n of the open settings tab
              esc                         press Escape (in a world without a screen: the pause menu)
              key <code>                  press a key by its key code, e.g. key 296 for F7
              modmenu <mod id>            open a mod's settings as Mod Menu's list does
              wait <ms>                   let time pass
              quit                        quit the game
              # <anything>                  a comment, only echoed""";
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** A screen is printed once it has been shown this long, so its opening animations and background loads have settled. */
    private static final long SETTLE_NANOS = TimeUnit.MILLISECONDS.toNanos(400);

    private final Minecraft minecraft;
    private final PrintStream out;
    private final Semaphore printed = new Semaphore(0);
    private Screen shownScreen;
    private long printDue = -1;
    private boolean printWanted;

    private Main(Minecraft minecraft, PrintStream out) {
        this.minecraft = minecraft;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        standin.launch.Launch.main(args);
    }

    public static void run(String[] args, BufferedReader in, PrintStream out) throws IOException {
        // The game folder comes only from a leading --gameDir pair, otherwise run under the
        // working folder, and every other argument is ignored; Minecraft's Main parses its whole
        // option set and defaults the game folder to the working folder.
        Path gameDir = Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : "run").toAbsolutePath().normalize();
        Files.createDirectories(gameDir.resolve("saves"));
        StandInLoader loader = StandInLoader.INSTANCE;
        loader.setGameDir(gameDir);
        Minecraft minecraft = new Minecraft(gameDir.toFile(), out);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        minecraft.setScreen(new TitleScreen());
        out.println("Game folder: " + gameDir + " (type help for the input it takes)");
        new Main(minecraft, out).loop(in);
    }

    /** Runs client ticks on this thread while a console thread feeds it the player's input. */
    private void loop(BufferedReader in) {
        Thread console = new Thread(() -> readInput(in), "Console");
        console.setDaemon(true);
        console.start();
        long nextTick = System.nanoTime();
        while (minecraft.isRunning()) {
            minecraft.tick();
            // Each frame the screen extracts what it would draw; nothing is drawn.
            if (minecraft.screen != null) minecraft.screen.extractRenderState(new GuiGraphicsExtractor(), -1, -1, 0);
            long now = System.nanoTime();
            if (minecraft.screen != shownScreen) {
                shownScreen = minecraft.screen;
                printDue = now + SETTLE_NANOS;
            }
            if (printDue >= 0 && now >= printDue) {
                printScreen();
                printDue = -1;
                printed.release();
            }
            // Ticks and extracts one frame every 50 ms, 20 a second, on a fixed schedule;
            // Minecraft renders frames as fast as allowed and runs as many 20-per-second ticks as
            // the elapsed time calls for.
            nextTick += TICK_NANOS;
            LockSupport.parkNanos(Math.max(0, nextTick - System.nanoTime()));
        }
        printed.release();
    }

    private void readInput(BufferedReader in) {
        try {
            String line;
            // Input comes from console lines rather than keyboard and mouse events; reading stops
            // at end of input or once the game stops, and either way the game is then stopped on
            // the client thread.
            while (minecraft.isRunning() && (line = in.readLine()) != null) {
                out.println("> " + line);
                handle(line.stripLeading());
            }
        } catch (IOException | InterruptedException e) {
            out.println("Input ended: " + e);
        } finally {
            minecraft.execute(minecraft::stop);
        }
    }

    private void handle(String line) throws InterruptedException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String verb = line.split(" ", 2)[0];
        String after = line.length() > verb.length() ? line.substring(verb.length() + 1) : "";
        String rest = verb.equals("tab") ? after : after.strip();
        if (verb.equals("wait")) {
            Thread.sleep(Long.parseLong(rest));
            return;
        }
        boolean screenAction = List.of("world", "leave", "screen", "click", "row", "ctrl-row", "type", "scroll", "set", "esc",
                "key", "modmenu").contains(verb);
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                // A screen that changed by itself left a permit; this input waits for its own print.
                printed.drainPermits();
                run(verb, rest, line);
                if (screenAction) printDue = verb.equals("screen") ? 0 : System.nanoTime() + SETTLE_NANOS;
            } catch (RuntimeException e) {
                out.println("Error: " + e);
            } finally {
                done.complete(null);
            }
        });
        done.join();
        if (line.startsWith("/") || verb.equals("tab")) awaitServer();
        if (screenAction && minecraft.isRunning()) printed.acquire();
    }

    /** Waits until the server has run what was sent to it, so its replies print before the next input. */
    private void awaitServer() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || server.isStopped()) return;
        CompletableFuture<Void> reached = new CompletableFuture<>();
        server.execute(() -> reached.complete(null));
        try {
            reached.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            out.println("(the server did not answer: " + e + ")");
        }
    }

    private void run(String verb, String rest, String line) {
        Screen screen = minecraft.screen;
        switch (verb) {
            case "help" -> out.println(HELP);
            case "world" -> {
                boolean cheats = !rest.endsWith("--no-cheats");
                String name = rest.replace("--no-cheats", "").strip();
                minecraft.enterWorld(name, cheats);
                out.println("Entered world " + name + (cheats ? " (cheats on)" : " (cheats off)"));
            }
            case "leave" -> minecraft.clearClientLevel(new TitleScreen());
            case "screen" -> { }
            case "click" -> click(screen, rest);
            case "row", "ctrl-row" -> clickRow(screen, Integer.parseInt(rest), verb.equals("ctrl-row"));
            case "type" -> {
                EditBox field = first(screen, EditBox.class);
                if (field == null) out.println("(no text field on this screen)");
                else field.setValue(rest);
            }
            case "scroll" -> {
                if (screen != null) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -Integer.parseInt(rest));
            }
            case "set" -> {
                String[] parts = rest.split(" ", 2);
                boolean changed = screen instanceof ClothConfigScreen settings
                        && settings.setValue(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
                if (!changed) out.println("(no settings entry " + parts[0] + " that takes that value)");
            }
            case "esc" -> pressKey(InputConstants.KEY_ESCAPE);
            case "key" -> pressKey(Integer.parseInt(rest));
            case "modmenu" -> {
                List<ModMenuApi> apis = StandInLoader.INSTANCE.getEntrypoints(rest, "modmenu", ModMenuApi.class);
                if (apis.isEmpty()) out.println("(" + rest + " has no Mod Menu entrypoint)");
                else minecraft.setScreen(apis.get(0).getModConfigScreenFactory().create(screen));
            }
            case "tab" -> {
                if (minecraft.player == null) out.println("(not in a world)");
                else minecraft.getConnection().sendCompletionRequest(rest.startsWith("/") ? rest.substring(1) : rest);
            }
            case "quit" -> minecraft.stop();
            default -> {
                if (!line.startsWith("/")) out.println("Unknown input: " + line + " (type help)");
                else if (minecraft.player == null) out.println("(not in a world)");
                else minecraft.player.connection.sendCommand(line.substring(1));
            }
        }
    }

    private void pressKey(int keyCode) {
        Screen screen = minecraft.screen;
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (screen == null && minecraft.level != null) minecraft.setScreen(new PauseScreen());
            else if (screen != null && screen.shouldCloseOnEsc()) screen.onClose();
        } else if (screen == null) {
            KeyMapping.click(keyCode);
        }
    }

    private void click(Screen screen, String label) {
        Button target = null;
        for (GuiEventListener child : children(screen)) {
            if (child instanceof Button button) {
                String text = plain(button.getMessage().getString());
                if (text.equalsIgnoreCase(label)) {
                    target = button;
                    break;
                }
                if (target == null && text.toLowerCase().contains(label.toLowerCase())) target = button;
            }
        }
        if (target == null) {
            out.println("(no button " + label + ")");
        } else if (!target.active) {
            out.println("(button " + plain(target.getMessage().getString()) + " is inactive)");
        } else {
            screen.mouseClicked(new MouseButtonEvent(target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0, 0), false);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void clickRow(Screen screen, int number, boolean control) {
        ObjectSelectionList list = first(screen, ObjectSelectionList.class);
        if (list == null || number < 1 || number > list.children().size()) {
            out.println("(no row " + number + ")");
            return;
        }
        ObjectSelectionList.Entry entry = (ObjectSelectionList.Entry) list.children().get(number - 1);
        list.scrollToEntry(entry);
        minecraft.setControlDown(control);
        try {
            screen.mouseClicked(new MouseButtonEvent(entry.getContentX() + entry.getContentWidth() / 2.0,
                    entry.getContentY() + entry.getContentHeight() / 2.0, 0), false);
        } finally {
            minecraft.setControlDown(false);
        }
    }

    private static List<GuiEventListener> children(Screen screen) {
        return screen == null ? List.of() : screen.children();
    }

    private static <T> T first(Screen screen, Class<T> type) {
        for (GuiEventListener child : children(screen)) {
            if (type.isInstance(child)) return type.cast(child);
        }
        return null;
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "").strip();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.println("== (no screen: playing in the world) ==");
            return;
        }
        out.println("== " + plain(screen.getTitle().getString()) + " ==");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0);
        for (String text : graphics.texts()) {
            for (String line : text.replaceAll("§.", "").stripTrailing().split("\n")) {
                if (!line.isBlank()) out.println("  " + line);
            }
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ObjectSelectionList list) {
                List<ObjectSelectionList.Entry> entries = list.children();
                if (entries.isEmpty()) out.println("  (empty list)");
                list.layout();
                for (int i = 0; i < entries.size(); i++) {
                    ObjectSelectionList.Entry entry = entries.get(i);
                    GuiGraphicsExtractor row = new GuiGraphicsExtractor();
                    entry.extractContent(row, -1, -1, false, 0);
                    String texts = String.join(" | ", row.texts().stream().map(Main::plain).toList());
                    out.println("  row " + (i + 1) + (entry == list.getSelected() ? " (selected)" : "") + ": " + texts);
                }
            } else if (child instanceof Button button) {
                String tooltip = button.getTooltip() == null ? "" : " - " + plain(button.getTooltip().message().getString());
                out.println("  [" + plain(button.getMessage().getString()) + "]" + (button.active ? "" : " (inactive)")
                        + " at " + button.getX() + "," + button.getY() + tooltip);
            } else if (child instanceof EditBox field) {
                out.println("  field " + plain(field.getMessage().getString()) + ": \"" + field.getValue() + "\"");
            }
        }
    }
}
