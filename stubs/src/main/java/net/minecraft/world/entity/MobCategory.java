// Stand-in for net.minecraft.world.entity.MobCategory (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, MISC
}
