// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
