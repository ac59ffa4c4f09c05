// Stand-in for net.minecraft.world.level.block.StainedGlassPaneBlock (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.material.FluidState;

public class StainedGlassPaneBlock extends Block {
    public StainedGlassPaneBlock(String id) {
        super(id, true, false, Set.of(), FluidState.EMPTY);
    }
}
