// Stand-in for the Simple Voice Chat mod's Entity/Player/ServerPlayer/Position wrappers (host side),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.Position;

import java.util.UUID;

/** Wraps a Minecraft entity; the position is read from the entity on each call. */
public class VoiceEntity implements de.maxhenkel.voicechat.api.Entity {
    protected final net.minecraft.world.entity.Entity entity;

    public VoiceEntity(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    static VoiceEntity of(Object entity) {
        if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
            return new ServerPlayerImpl(player);
        }
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            return new PlayerImpl(player);
        }
        if (entity instanceof net.minecraft.world.entity.Entity plain) {
            return new VoiceEntity(plain);
        }
        throw new IllegalArgumentException("Not a Minecraft entity: " + entity);
    }

    @Override
    public UUID getUuid() {
        return entity.m_20148_();
    }

    @Override
    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    @Override
    public Position getPosition() {
        return new PositionImpl(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    public static class PlayerImpl extends VoiceEntity implements de.maxhenkel.voicechat.api.Player {
        public PlayerImpl(net.minecraft.world.entity.player.Player player) {
            super(player);
        }

        @Override
        public Object getPlayer() {
            return entity;
        }
    }

    public static class ServerPlayerImpl extends PlayerImpl implements de.maxhenkel.voicechat.api.ServerPlayer {
        public ServerPlayerImpl(net.minecraft.server.level.ServerPlayer player) {
            super(player);
        }
    }

    private record PositionImpl(double x, double y, double z) implements Position {
        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public double getZ() {
            return z;
        }
    }
}
