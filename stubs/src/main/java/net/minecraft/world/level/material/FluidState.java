// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/**
 * Only empty and water exist here, with no fluid or level.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Set.of());
    public static final FluidState WATER = new FluidState(Set.of(FluidTags.f_13131_));

    private final Set<TagKey<Fluid>> tags;

    private FluidState(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public boolean m_76178_() {
        return this == EMPTY;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
