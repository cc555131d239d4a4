// Stand-in for Minecraft's singleplayer server, run inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir, String levelName) {
        super(gameDir, levelName);
    }
}
