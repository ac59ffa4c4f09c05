// Stand-in for software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws the model again with the texture's "_glowmask.png" sibling, emissive (eyes render type). */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
        ResourceLocation texture = getRenderer().getTextureLocation(animatable);
        ResourceLocation glowmask = ResourceLocation.fromNamespaceAndPath(texture.getNamespace(),
                texture.getPath().replace(".png", "_glowmask.png"));
        // The glowmask file is drawn as given; GeckoLib's glowing layer instead builds its
        // emissive texture at runtime from the base texture and that glowmask file.
        RenderType emissive = RenderType.m_110488_(glowmask);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive, bufferSource.m_6299_(emissive),
                partialTick, packedLight, packedOverlay, 1, 1, 1, 1);
    }
}
