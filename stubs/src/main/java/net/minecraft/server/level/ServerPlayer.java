// Stand-in for Minecraft's player on the server.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    /**
     * This is fixed when the player is created, where in Minecraft the level follows the server's
     * operator list.
     */
    private final PermissionSet permissions;

    public ServerPlayer(MinecraftServer server, ServerGamePacketListenerImpl connection, PermissionSet permissions) {
        this.server = server;
        this.connection = connection;
        this.permissions = permissions;
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message, false));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissions);
    }
}
