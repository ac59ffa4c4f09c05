// Stand-in for software.bernie.geckolib.renderer.GeoRenderer (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable> {
    /** Corner indices (bit 0 = +x, bit 1 = +y, bit 2 = +z) of each cube face's quad. */
    int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

    GeoModel<T> getGeoModel();

    ResourceLocation getTextureLocation(T animatable);

    /** Draws the model again into the given buffer: one quad per cube face. */
    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                          RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        for (double[] cube : model.cubes()) {
            for (int[] face : FACES) {
                for (int corner : face) {
                    buffer.addVertex((float) (cube[0] + ((corner & 1) != 0 ? cube[3] : 0)) / 16f,
                            (float) (cube[1] + ((corner & 2) != 0 ? cube[4] : 0)) / 16f,
                            (float) (cube[2] + ((corner & 4) != 0 ? cube[5] : 0)) / 16f);
                }
            }
        }
    }
}
