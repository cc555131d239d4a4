// Stand-in for Minecraft's network packet: what the client does when it arrives.
package net.minecraft.network.protocol;

import net.minecraft.client.multiplayer.ClientPacketListener;

public interface Packet {
    void handle(ClientPacketListener listener);
}
