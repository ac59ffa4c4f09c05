// Stand-in for net.minecraft.world.level.ServerLevelAccessor (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends BlockGetter {
    ServerLevel m_6018_();
}
