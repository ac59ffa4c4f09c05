// Stand-in for net.minecraft.world.level.biome.Biomes (Minecraft 1.20.1), written for this project's stand-in host.
// Each biome is a holder with its key and its tags; plains has none of the tags the mod reads.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

public final class Biomes {
    public static final Holder<Biome> PLAINS = biome("plains", Set.of());
    public static final Holder<Biome> FOREST = biome("forest", Set.of(BiomeTags.f_207611_));
    public static final Holder<Biome> JUNGLE = biome("jungle", Set.of(BiomeTags.f_207610_));
    public static final Holder<Biome> TAIGA = biome("taiga", Set.of(BiomeTags.f_207609_));
    public static final Holder<Biome> SAVANNA = biome("savanna", Set.of(BiomeTags.f_215816_));
    public static final Holder<Biome> NETHER_WASTES = biome("nether_wastes", Set.of());

    private static Holder<Biome> biome(String id, Set<TagKey<Biome>> tags) {
        return new Holder.Reference<>(ResourceKey.create("worldgen/biome", id), new Biome(), tags);
    }
}
