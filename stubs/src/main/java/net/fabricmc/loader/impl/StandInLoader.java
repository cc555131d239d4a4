// Stand-in for Fabric Loader itself: reads every fabric.mod.json on the class path, adds the game
// ("minecraft") and the loader ("fabricloader"), and creates entrypoint objects on request.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();
    /**
     * The game and loader versions are fixed strings here, whereas Fabric Loader reports the
     * versions actually installed.
     */
    private static final String GAME_VERSION = "1.21-standin";
    private static final String LOADER_VERSION = "0.0-standin";

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> entrypoints = new LinkedHashMap<>();

    private StandInLoader() {
        mods.put("minecraft", new Mod("minecraft", GAME_VERSION));
        mods.put("fabricloader", new Mod("fabricloader", LOADER_VERSION));
        try {
            Enumeration<URL> files = getClass().getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    mods.put(id, new Mod(id, json.get("version").getAsString()));
                    if (json.has("entrypoints")) entrypoints.put(id, json.getAsJsonObject("entrypoints"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<String> getModIds() {
        return mods.keySet();
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String modId : entrypoints.keySet()) result.addAll(getEntrypoints(modId, key, type));
        return result;
    }

    /** The entrypoints of one mod. */
    public <T> List<T> getEntrypoints(String modId, String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        JsonObject points = entrypoints.get(modId);
        if (points != null && points.has(key)) {
            for (JsonElement name : points.getAsJsonArray(key)) {
                try {
                    // Each entry is taken as a plain class name made through its no-argument
                    // constructor; Fabric Loader also accepts object entries with an adapter,
                    // which this stub does not handle.
                    Class<?> cls = Class.forName(name.getAsString(), true, getClass().getClassLoader());
                    result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name.getAsString(), e);
                }
            }
        }
        return result;
    }

    private record Mod(String id, String version) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public net.fabricmc.loader.api.Version getVersion() {
            return () -> version;
        }

        @Override
        public Optional<Path> findPath(String file) {
            // Searches the whole class path, not this mod's own root as Fabric Loader does, so
            // every mod gives the same answer.
            URL url = StandInLoader.class.getClassLoader().getResource(file);
            if (url == null) return Optional.empty();
            try {
                return Optional.of(Path.of(url.toURI()));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }
}
