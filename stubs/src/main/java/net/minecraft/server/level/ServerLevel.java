// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int groundY) {
        super(dimension, false, groundY);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities);
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** Host side: one tick of this level: time, then every entity but the players, which the server ticks. */
    public void tick() {
        advanceTime();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_() && !(entity instanceof Player)) {
                entity.f_19797_++;
                entity.m_8119_();
            }
            if (entity.m_213877_()) {
                removeEntity(entity);
            }
        }
    }
}
