// Stand-in for AutoConfig's holder of a registered config: the live object and its saving.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public class ConfigHolder<T extends ConfigData> {
    private final ConfigSerializer<T> serializer;
    private final T config;

    ConfigHolder(ConfigSerializer<T> serializer) throws ConfigSerializer.SerializationException {
        this.serializer = serializer;
        this.config = serializer.deserialize();
    }

    public T getConfig() {
        return config;
    }

    public void save() {
        try {
            serializer.serialize(config);
        } catch (ConfigSerializer.SerializationException e) {
            // A failed save throws here; AutoConfig logs it and goes on.
            throw new IllegalStateException("Cannot save the config", e);
        }
    }
}
