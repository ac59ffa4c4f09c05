// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer: the vertex buffer for that render type. */
    VertexConsumer m_6299_(RenderType renderType);
}
