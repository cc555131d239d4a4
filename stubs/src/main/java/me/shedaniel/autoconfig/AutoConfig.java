// Stand-in for AutoConfig's registry: register reads the config file through the serializer
// (writing it back, so a missing file is created with defaults) and throws when it cannot be read;
// registering a class again replaces its holder.
package me.shedaniel.autoconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new ConcurrentHashMap<>();

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> factory) {
        Config definition = configClass.getAnnotation(Config.class);
        ConfigHolder<T> holder;
        try {
            holder = new ConfigHolder<>(factory.create(definition, configClass));
        } catch (ConfigSerializer.SerializationException e) {
            throw new IllegalStateException("Cannot read config " + definition.name(), e);
        }
        holder.save();
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) throw new IllegalStateException("Config " + configClass.getName() + " is not registered");
        return holder;
    }
}
