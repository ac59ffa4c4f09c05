// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft 1.20.1), written for this
// project's stand-in host: the client's renderer per entity type, built from EntityRenderersEvent.RegisterRenderers.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();

    private EntityRenderDispatcher() {
    }

    /** Host side: creates one renderer per type registered through the event. */
    public static EntityRenderDispatcher fromEvent(EntityRenderersEvent.RegisterRenderers event) {
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        event.getRenderers().forEach((type, provider) -> dispatcher.renderers.put(type, provider.create(context)));
        return dispatcher;
    }

    /** Host side: the renderer for the entity's type, or null if none was registered. */
    public EntityRenderer<?> getRenderer(Entity entity) {
        return renderers.get(entity.m_6095_());
    }

    /** Host side: draws one frame of the entity with its type's renderer. */
    @SuppressWarnings("unchecked")
    public void render(Entity entity, float partialTick, MultiBufferSource bufferSource) {
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) getRenderer(entity);
        if (renderer == null) {
            throw new IllegalStateException("No entity renderer registered for " + entity.m_6095_());
        }
        renderer.render(entity, partialTick, bufferSource);
    }
}
