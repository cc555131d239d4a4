// Stand-in for Minecraft's singleplayer server, run inside the client; it pauses while the client
// shows a screen that pauses the game.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private volatile boolean paused;

    public IntegratedServer(Path gameDir, String levelName) {
        super(gameDir, levelName);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    protected boolean isPaused() {
        return paused;
    }
}
