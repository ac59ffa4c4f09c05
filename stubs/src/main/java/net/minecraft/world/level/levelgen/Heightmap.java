// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
