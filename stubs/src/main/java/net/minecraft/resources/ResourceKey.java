// Stand-in for net.minecraft.resources.ResourceKey (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** Host side: a key for the named registry ("dimension", "worldgen/biome", "damage_type"). */
    public static <T> ResourceKey<T> create(String registry, String id) {
        // Unlike Minecraft, which interns keys, each create call makes a new key, so only equals
        // matches, not ==.
        return new ResourceKey<>(ResourceLocation.parse(registry), ResourceLocation.parse(id));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> other && registry.equals(other.registry) && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
