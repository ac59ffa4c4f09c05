/*
 * Draws dwellers through GeckoLib using DwellerModel for geometry, texture and animation. Two
 * layers are stacked on the base model: NormalEyeGeoLayer, which draws the glowmask every frame,
 * and ConditionalGlowingGeoLayer, which adds the glow only at night or in darkness.
 */
package com.nordara.mod.client.renderer;

import com.nordara.mod.client.model.DwellerModel;
import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DwellerRenderer extends GeoEntityRenderer<DwellerEntity> {

    public DwellerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DwellerModel());
        addRenderLayer(new NormalEyeGeoLayer<>(this));
        addRenderLayer(new ConditionalGlowingGeoLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DwellerEntity entity) {
        // Always return the same texture - NormalEyeGeoLayer handles the eye glow
        return getGeoModel().getTextureResource(entity);
    }

    /**
     * Accepts any Entity and casts it to a dweller before delegating, so it must only be called
     * with DwellerEntity instances or the cast throws.
     */
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((DwellerEntity) entity);
    }
}
