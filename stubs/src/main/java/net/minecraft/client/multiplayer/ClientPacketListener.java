// Stand-in for Minecraft's client side of the connection: sends the player's commands and
// completion requests to the integrated server and shows what comes back.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, MinecraftServer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performCommand(serverPlayer.createCommandSourceStack(), command));
    }

    /** Asks the server for completions of a partly typed command and shows each completed line. */
    public void sendCompletionRequest(String command) {
        server.execute(() -> server.getCommands().getDispatcher()
                .getCompletionSuggestions(command, serverPlayer.createCommandSourceStack())
                .thenAccept(suggestions -> {
                    if (suggestions.texts().isEmpty()) show("Suggestions", Component.literal("(none)"));
                    for (String text : suggestions.texts()) {
                        show("Suggestion", Component.literal("/" + command.substring(0, suggestions.start()) + text));
                    }
                }));
    }

    public void show(String kind, Component text) {
        minecraft.show(kind, text);
    }
}
