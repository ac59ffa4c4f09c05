// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft 1.20.1), written for this project's stand-in host.
// The stand-in world has only two shapes: the full cube and the empty shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape() {
    };
    public static final VoxelShape BLOCK = new VoxelShape() {
    };

    public boolean m_83281_() {
        return this == EMPTY;
    }

    public double m_83297_(Direction.Axis axis) {
        return this == EMPTY ? Double.NEGATIVE_INFINITY : 1.0D;
    }
}
