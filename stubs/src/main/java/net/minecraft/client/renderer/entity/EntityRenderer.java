// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (Minecraft 1.20.1), written for this project's stand-in host.
// m_5478_ (getTextureLocation) is left out on purpose (generic erasure clash with the mod's m_5478_(Entity)).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Host side: draws one frame of the entity into the buffer source. */
    public abstract void render(T entity, float partialTick, MultiBufferSource bufferSource);
}
