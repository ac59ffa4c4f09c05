// Stand-in for net.minecraft.tags.BiomeTags (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207609_ = TagKey.of("is_taiga");
    public static final TagKey<Biome> f_207610_ = TagKey.of("is_jungle");
    public static final TagKey<Biome> f_207611_ = TagKey.of("is_forest");
    public static final TagKey<Biome> f_215816_ = TagKey.of("is_savanna");
}
