// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.biome;

public class Biome {
}
