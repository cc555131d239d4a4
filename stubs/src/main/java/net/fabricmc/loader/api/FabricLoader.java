// Stand-in for Fabric Loader's API: folders under the game directory, the loaded mods and their
// entrypoints (see StandInLoader).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<String> getModIds();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
