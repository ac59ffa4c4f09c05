package com.nordara.mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Draws the inherited glow layer only at night or when the light level is 7 or less. Otherwise
 * this layer draws nothing for the frame.
 */
public class ConditionalGlowingGeoLayer<T extends DwellerEntity> extends AutoGlowingGeoLayer<T> {

    public ConditionalGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                      int packedLight, int packedOverlay) {
        // Check if it's night time (Minecraft: 13000-23000 ticks)
        long timeOfDay = animatable.m_9236_().m_46468_() % 24000;
        // Both bounds are inclusive, so ticks 13000 and 23000 count as night. E.g. 37000 % 24000 =
        // 13000, which is night.
        boolean isNight = timeOfDay >= 13000 && timeOfDay <= 23000;

        // Check if it's dark (light level 7 or lower - like inside caves, before dawn, or at night)
        BlockPos pos = animatable.m_20183_();
        int lightLevel = animatable.m_9236_().m_46803_(pos);
        boolean isDark = lightLevel <= 7;

        // Only render the glow layer at night or in darkness
        if (isNight || isDark) {
            super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                        partialTick, packedLight, packedOverlay);
        }
    }
}
