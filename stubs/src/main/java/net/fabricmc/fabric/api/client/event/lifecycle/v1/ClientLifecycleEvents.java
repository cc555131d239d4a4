// Stand-in for Fabric API's client lifecycle events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    /**
     * Fabric API's listener type here is ClientStopping, with onClientStopping.
     */
    public static final Event<ClientCallback> CLIENT_STOPPING =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.accept(client)));

    public interface ClientCallback extends Consumer<Minecraft> {
    }
}
