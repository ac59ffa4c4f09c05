// Stand-in for net.minecraft.world.entity.SpawnGroupData (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
