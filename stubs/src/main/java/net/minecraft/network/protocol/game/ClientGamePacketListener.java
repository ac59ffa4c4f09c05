// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
