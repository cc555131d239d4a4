// Stand-in for Minecraft's packet that shows a title text on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.show("Title", text);
    }
}
