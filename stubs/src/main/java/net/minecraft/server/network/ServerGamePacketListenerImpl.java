// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.20.1), written for this project's stand-in host.
// Sound packets sent to the player are recorded as sounds the player heard, other packets in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        if (packet instanceof ClientboundSoundPacket sound) {
            player.heardSounds().add(new ServerPlayer.HeardSound(sound.sound().m_203334_(), sound.source(),
                    new Vec3(sound.x(), sound.y(), sound.z()), sound.volume(), sound.pitch()));
        } else {
            sent.add(packet);
        }
    }

    /** Host side: the packets other than sounds sent so far. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
