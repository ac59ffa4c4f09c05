// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (Minecraft 1.20.1), written for this project's stand-in host.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Host side: takes one vertex position (model units, blocks). */
    void addVertex(float x, float y, float z);
}
