// The stand-in launcher's entry point (what Fabric Loader's launcher does): boots Mixin with the
// mixin configs the mods name in fabric.mod.json, loads the game through a new GameClassLoader
// that applies them, makes sure every mixin applies, and hands over to the game's main class,
// never naming a game class itself.
package standin.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launch {
    private static final String GAME_MAIN = "net.minecraft.client.main.Main";
    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        try {
            run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Starts a game that reads the player's input from in and prints what the player sees to out; returns when it quits. */
    public static void run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        GameClassLoader loader = new GameClassLoader(Launch.class.getClassLoader());
        loader.setTransformer(mixinTransformer(loader));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> main = Class.forName(GAME_MAIN, false, loader);
            // A mixin that cannot be applied stops the start here, not when its target is first used.
            for (Config config : Mixins.getConfigs()) {
                for (String target : config.getConfig().getTargets()) Class.forName(target, false, loader);
            }
            main.getMethod("run", String[].class, BufferedReader.class, PrintStream.class).invoke(null, args, in, out);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Boots Mixin once per JVM; later games reuse its transformer with their own loader. */
    private static synchronized IMixinTransformer mixinTransformer(GameClassLoader loader) throws Exception {
        StandInMixinService.loader = loader;
        if (transformer == null) {
            System.setProperty("mixin.service", StandInMixinService.class.getName());
            MixinBootstrap.init();
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(c -> Mixins.addConfiguration(c.getAsString()));
                }
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        }
        return transformer;
    }
}
