// Host-side buffer source of this project's stand-in client (takes the place of Minecraft's
// MultiBufferSource.BufferSource): records, in order, each render type that got vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingBufferSource implements MultiBufferSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordingBufferSource.class);

    /** One draw: a buffer taken for a render type into which vertices were written. */
    public record Draw(String renderType, ResourceLocation texture, boolean textureFound, int vertices) { }

    private final List<Draw> draws = new ArrayList<>();

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return new VertexConsumer() {
            private int index = -1;

            @Override
            public void addVertex(float x, float y, float z) {
                if (index < 0) {
                    ResourceLocation tex = renderType.getTexture();
                    boolean found = RecordingBufferSource.class.getClassLoader()
                            .getResource("assets/" + tex.getNamespace() + "/" + tex.getPath()) != null;
                    if (!found) {
                        LOGGER.warn("Failed to load texture: {}", tex);
                    }
                    index = draws.size();
                    draws.add(new Draw(renderType.getName(), tex, found, 0));
                }
                Draw d = draws.get(index);
                draws.set(index, new Draw(d.renderType(), d.texture(), d.textureFound(), d.vertices() + 1));
            }
        };
    }

    /** Host side: the draws so far, in order. */
    public List<Draw> getDraws() {
        return List.copyOf(draws);
    }
}
