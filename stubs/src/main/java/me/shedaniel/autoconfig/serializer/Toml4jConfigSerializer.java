// Stand-in for AutoConfig's TOML serializer: config/<name>.toml in the game's config folder, read
// and written by toml4j. A missing file gives a fresh object with the class's defaults.
package me.shedaniel.autoconfig.serializer;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

public class Toml4jConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Path file;
    private final Class<T> configClass;

    public Toml4jConfigSerializer(Config definition, Class<T> configClass) {
        this.file = FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".toml");
        this.configClass = configClass;
    }

    @Override
    public void serialize(T config) throws SerializationException {
        try {
            Files.createDirectories(file.getParent());
            new TomlWriter().write(config, file.toFile());
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public T deserialize() throws SerializationException {
        try {
            if (Files.exists(file)) return new Toml().read(file.toFile()).to(configClass);
            // Needs a no-argument constructor this class may call; AutoConfig makes it accessible
            // first, so a private one works there.
            return configClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }
}
