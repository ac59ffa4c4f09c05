package com.nordara.mod;

import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.EntityRegistry;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;

/**
 * The stand-in server booted as the start boots it (Main.boot), plus the few steps tests repeat.
 */
public final class TestWorld {
    public final Main host;
    public final MinecraftServer server;
    public final ServerLevel level;

    private TestWorld(File dir, Dist dist) {
        this.host = Main.boot(dir, dist);
        this.server = host.server;
        this.level = server.m_129783_();
    }

    public static TestWorld boot(File dir) {
        return new TestWorld(dir, Dist.DEDICATED_SERVER);
    }

    public static TestWorld boot(File dir, Dist dist) {
        return new TestWorld(dir, dist);
    }

    /** A survival player with permission level 2, standing on the flat ground at x, z. */
    public ServerPlayer join(String name, double x, double z) {
        ServerPlayer player = server.joinPlayer(name, 2);
        player.m_6021_(x, MinecraftServer.GROUND_Y + 1, z);
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks until the condition holds; false if it never did within maxTicks. */
    public boolean tickUntil(int maxTicks, BooleanSupplier condition) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            server.tick();
        }
        return condition.getAsBoolean();
    }

    /** A dweller of the given behaviour added to the level at x, y, z, as a summoned one would be. */
    public DwellerEntity dweller(DwellerEntity.BehaviorType behavior, double x, double y, double z) {
        DwellerEntity dweller = EntityRegistry.DWELLER.get().m_20615_(level);
        dweller.m_7678_(x, y, z, 0.0F, 0.0F);
        dweller.setBehaviorType(behavior);
        level.m_7967_(dweller);
        return dweller;
    }
}
