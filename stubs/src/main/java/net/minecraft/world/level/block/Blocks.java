// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.20.1), written for this project's stand-in host.
// SRG-named constants are the ones the mod reads; the plain-named ones are the stand-in world's own.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FluidState;

/**
 * Only these blocks exist here, each a plain Block given its flags and tag set when built, whereas
 * Minecraft has many more blocks and loads block tags from data packs.
 */
public class Blocks {
    public static final Block AIR = plant("air");
    public static final Block STONE = solid("stone");
    public static final Block DIRT = solid("dirt");
    public static final Block f_50440_ = solid("grass_block");
    public static final Block f_152544_ = solid("moss_block");
    public static final Block GLASS = solid("glass");
    public static final Block OAK_LOG = new Block("oak_log", true, true, Set.of(BlockTags.f_13106_), FluidState.EMPTY);
    public static final Block OAK_LEAVES = new Block("oak_leaves", true, true, Set.of(BlockTags.f_13035_), FluidState.EMPTY);
    public static final Block OAK_FENCE = new Block("oak_fence", true, false, Set.of(BlockTags.f_13039_), FluidState.EMPTY);
    public static final Block OAK_DOOR = new Block("oak_door", true, false, Set.of(BlockTags.f_13103_), FluidState.EMPTY);
    public static final Block f_50185_ = new Block("glass_pane", true, false, Set.of(), FluidState.EMPTY);
    public static final Block WHITE_STAINED_GLASS_PANE = new StainedGlassPaneBlock("white_stained_glass_pane");
    public static final Block f_50034_ = plant("grass");
    public static final Block f_50035_ = plant("fern");
    public static final Block f_50359_ = plant("tall_grass");
    public static final Block f_50360_ = plant("large_fern");
    public static final Block f_50191_ = plant("vine");
    public static final Block DANDELION = new Block("dandelion", false, false, Set.of(BlockTags.f_13041_), FluidState.EMPTY);
    public static final Block OAK_SAPLING = new Block("oak_sapling", false, false, Set.of(BlockTags.f_13104_), FluidState.EMPTY);
    public static final Block WATER = new Block("water", false, false, Set.<TagKey<Block>>of(), FluidState.WATER);

    private static Block solid(String id) {
        return new Block(id, true, true, Set.of(), FluidState.EMPTY);
    }

    private static Block plant(String id) {
        return new Block(id, false, false, Set.of(), FluidState.EMPTY);
    }
}
