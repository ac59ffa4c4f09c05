// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.20.1), written for this project's stand-in host.
// What the game would send to the player's client (chat lines, sounds, packets) is recorded here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private final List<Component> messages = new ArrayList<>();
    private final List<HeardSound> heardSounds = new ArrayList<>();
    private final int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            m_9236_().removeEntity(this);
            setLevel(level);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        setView(yRot, xRot);
    }

    @Override
    public void m_213846_(Component message) {
        messages.add(message);
    }

    /** Host side: the chat lines the player was sent. */
    public List<Component> messages() {
        return messages;
    }

    /** Host side: the sounds the player heard. */
    public List<HeardSound> heardSounds() {
        return heardSounds;
    }

    /** Host side: the permission level of the player's command source. */
    public int permissionLevel() {
        return permissionLevel;
    }

    /** setGameMode. */
    public boolean m_143403_(GameType gameMode) {
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** A sound the game sent to this player. */
    public record HeardSound(SoundEvent sound, SoundSource source, Vec3 position, float volume, float pitch) {
    }
}
