// Stand-in for net.minecraft.tags.BlockTags (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Keys carry no registry here; the game's tag keys include one.
 */
public final class BlockTags {
    public static final TagKey<Block> f_13035_ = TagKey.of("leaves");
    public static final TagKey<Block> f_13039_ = TagKey.of("fences");
    public static final TagKey<Block> f_13041_ = TagKey.of("flowers");
    public static final TagKey<Block> f_13103_ = TagKey.of("doors");
    public static final TagKey<Block> f_13104_ = TagKey.of("saplings");
    public static final TagKey<Block> f_13106_ = TagKey.of("logs");
}
