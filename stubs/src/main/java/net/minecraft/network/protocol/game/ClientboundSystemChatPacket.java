// Stand-in for Minecraft's system message packet: a chat line, or an action bar text when overlay is set.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.show(overlay ? "Action bar" : "Chat", content);
    }
}
