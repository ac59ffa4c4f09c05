// Stand-in for software.bernie.geckolib.renderer.GeoEntityRenderer (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
        return this;
    }

    /**
     * Host side, one frame: bakes the geometry, runs the animation controllers, draws the base
     * model (entityCutoutNoCull with getTextureLocation), then each layer in the order added.
     */
    @Override
    public void render(T entity, float partialTick, MultiBufferSource bufferSource) {
        // A new PoseStack each frame, so no caller transform, such as the move to the entity's
        // position, applies here, unlike GeckoLib's render.
        PoseStack poseStack = new PoseStack();
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(entity));
        model.handleAnimations(entity, entity.getTick(entity) + partialTick);
        int light = entity.m_9236_().m_46803_(entity.m_20183_());
        // Block and sky light get the same value, so 15 packs to 0xF000F0; GeckoLib instead uses
        // the packed light the entity dispatcher passes in.
        int packedLight = light << 20 | light << 4;
        RenderType renderType = RenderType.m_110458_(getTextureLocation(entity));
        reRender(bakedModel, poseStack, bufferSource, entity, renderType, bufferSource.m_6299_(renderType), partialTick,
                packedLight, OverlayTexture.f_118083_, 1, 1, 1, 1);
        for (GeoRenderLayer<T> layer : layers) {
            layer.render(poseStack, entity, bakedModel, renderType, bufferSource, bufferSource.m_6299_(renderType),
                    partialTick, packedLight, OverlayTexture.f_118083_);
        }
    }
}
