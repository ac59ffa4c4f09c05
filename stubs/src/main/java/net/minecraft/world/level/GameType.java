// Stand-in for net.minecraft.world.level.GameType (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
