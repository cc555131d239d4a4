// Stand-in for Minecraft's player on the client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * Printed to the output as a chat line rather than added to a chat panel.
     */
    public void sendSystemMessage(Component message) {
        connection.show("Chat", message);
    }
}
