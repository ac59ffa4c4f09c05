/*
 * Draws the dweller's glowmask texture over the already rendered model on every frame, with no
 * time or light check. It builds a render type from the glowmask texture, takes a matching buffer
 * from the buffer source and asks the owning renderer to draw the baked model again with it.
 */
package com.nordara.mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nordara.mod.NordaRa;
import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class NormalEyeGeoLayer<T extends DwellerEntity> extends GeoRenderLayer<T> {

    /**
     * Resolved once for the class, and shared by every dweller being drawn.
     */
    private static final ResourceLocation EYE_TEXTURE =
            NordaRa.id("textures/entity/dweller_glowmask.png");

    public NormalEyeGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * A separate buffer is fetched for the eye render type because the incoming buffer belongs to
     * the base render type. The overlay argument is a fixed constant instead of packedOverlay, and
     * the colour is full white and fully opaque, so the mask is drawn without tint or
     * transparency.
     */
    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                      int packedLight, int packedOverlay) {
        // Always render the eyes with the emissive eyes render type, day or night
        RenderType eyeRenderType = RenderType.m_110458_(EYE_TEXTURE);

        // Re-render the model with the glowmask texture on top of the base layer
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, eyeRenderType,
                bufferSource.m_6299_(eyeRenderType), partialTick, packedLight, OverlayTexture.f_118083_,
                1.0f, 1.0f, 1.0f, 1.0f);
    }
}
