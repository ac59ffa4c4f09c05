// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags().contains(tag);
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    /**
     * Ignores level and pos: the shape is the full cube or empty, by block alone.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.collides() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /**
     * Ignores face, level and pos; Minecraft checks the given face.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.sturdyFaces();
    }

    public FluidState m_60819_() {
        return block.fluid();
    }

    @Override
    public String toString() {
        return block.getId().toString();
    }
}
