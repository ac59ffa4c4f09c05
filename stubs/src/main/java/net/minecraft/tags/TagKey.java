// Stand-in for net.minecraft.tags.TagKey (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation f_203868_) {
    /** Host side: a tag of the given id. */
    public static <T> TagKey<T> of(String id) {
        return new TagKey<>(ResourceLocation.parse(id));
    }
}
