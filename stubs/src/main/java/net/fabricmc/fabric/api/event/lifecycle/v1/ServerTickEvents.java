// Stand-in for Fabric API's server tick event.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerTickEvents {
    public static final Event<ServerLifecycleEvents.ServerCallback> END_SERVER_TICK =
            new Event<>(listeners -> server -> listeners.forEach(l -> l.accept(server)));
}
