// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.20.1), written for this project's stand-in host.
// A block here is its id, whether it collides as a full cube, whether its top face is sturdy, its
// tags and its fluid; each block has one state.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    final ResourceLocation id;
    final boolean collides;
    final boolean sturdy;
    final Set<TagKey<Block>> tags;
    final FluidState fluid;
    private final BlockState defaultState;

    public Block(String id, boolean collides, boolean sturdy, Set<TagKey<Block>> tags, FluidState fluid) {
        this.id = ResourceLocation.parse(id);
        this.collides = collides;
        this.sturdy = sturdy;
        this.tags = tags;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState. */
    public BlockState m_49966_() {
        return defaultState;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean collides() {
        return collides;
    }

    public boolean sturdyFaces() {
        return sturdy;
    }

    public Set<TagKey<Block>> tags() {
        return tags;
    }

    public FluidState fluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
