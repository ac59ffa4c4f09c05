// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** Opaque here: the stand-in client has no models, fonts or textures to hand over. */
    class Context {
        /** Host side. */
        public Context() {
        }
    }
}
