// Stand-in for net.minecraft.tags.FluidTags (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.of("water");
}
