// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: packed overlay (u 0, v 10). */
    public static final int f_118083_ = 10 << 16;
}
