// Stand-in for Minecraft's client world (present while the player is in a world).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
