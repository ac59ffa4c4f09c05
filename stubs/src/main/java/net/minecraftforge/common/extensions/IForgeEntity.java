// Stand-in for net.minecraftforge.common.extensions.IForgeEntity (Forge 47), written for this project's stand-in host.
package net.minecraftforge.common.extensions;

public interface IForgeEntity {
    /** The step height the entity moves with; Entity answers with its max up step. */
    default float getStepHeight() {
        return 0.0F;
    }
}
