// Stand-in for Fabric API's client tick event.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientTickEvents {
    public static final Event<ClientLifecycleEvents.ClientCallback> END_CLIENT_TICK =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.accept(client)));
}
