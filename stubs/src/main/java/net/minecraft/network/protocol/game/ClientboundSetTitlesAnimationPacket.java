// Stand-in for Minecraft's title timing packet (timings are not shown on the console).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) {
    }
}
