// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world;

public class DifficultyInstance {
}
