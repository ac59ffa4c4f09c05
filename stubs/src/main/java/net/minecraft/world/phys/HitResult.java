// Stand-in for net.minecraft.world.phys.HitResult (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract HitResult.Type m_6662_();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
