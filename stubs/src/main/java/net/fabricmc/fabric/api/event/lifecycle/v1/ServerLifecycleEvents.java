// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Fabric API gives each of these events its own listener type, such as ServerStarted.
     */
    public static final Event<ServerCallback> SERVER_STARTED = new Event<>(ServerLifecycleEvents::invoker);
    public static final Event<ServerCallback> SERVER_STOPPING = new Event<>(ServerLifecycleEvents::invoker);
    public static final Event<ServerCallback> SERVER_STOPPED = new Event<>(ServerLifecycleEvents::invoker);

    private static ServerCallback invoker(List<ServerCallback> listeners) {
        return server -> listeners.forEach(l -> l.accept(server));
    }

    public interface ServerCallback extends Consumer<MinecraftServer> {
    }
}
