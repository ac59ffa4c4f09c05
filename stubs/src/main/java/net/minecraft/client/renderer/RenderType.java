// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityCutoutNoCull. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture) { };
    }

    /** eyes: emissive, drawn full bright. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return new RenderType("eyes", texture) { };
    }

    /** Host side. */
    public String getName() {
        return name;
    }

    /** Host side. */
    public ResourceLocation getTexture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
