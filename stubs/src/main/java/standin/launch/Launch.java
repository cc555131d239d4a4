// The stand-in launcher's entry point (what Fabric Loader's launcher does): loads the game
// through a new GameClassLoader and hands over to the game's main class, never naming a game
// class itself.
package standin.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Launch {
    private static final String GAME_MAIN = "net.minecraft.client.main.Main";

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out);
        System.exit(0);
    }

    /** Starts a game that reads the player's input from in and prints what the player sees to out; returns when it quits. */
    public static void run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        GameClassLoader loader = new GameClassLoader(Launch.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(GAME_MAIN, true, loader)
                    .getMethod("run", String[].class, BufferedReader.class, PrintStream.class)
                    .invoke(null, args, in, out);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
