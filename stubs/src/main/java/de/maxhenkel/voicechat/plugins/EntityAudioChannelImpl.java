// Stand-in for the Simple Voice Chat mod's entity audio channel (host side),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

import java.util.UUID;

/** Sends voice from an entity to the players of its level within the channel's distance. */
public class EntityAudioChannelImpl implements EntityAudioChannel {
    private static final float DEFAULT_DISTANCE = 48.0F;

    private final VoicechatServerApiImpl api;
    private final UUID id;
    private final VoiceEntity entity;
    private float distance = DEFAULT_DISTANCE;
    private boolean whispering;
    private long sequence;

    EntityAudioChannelImpl(VoicechatServerApiImpl api, UUID id, VoiceEntity entity) {
        this.api = api;
        this.id = id;
        this.entity = entity;
    }

    @Override
    public synchronized void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public synchronized void setWhispering(boolean whispering) {
        this.whispering = whispering;
    }

    /** Ends the current stream: the next packet starts a new one at sequence 0. */
    @Override
    public synchronized void flush() {
        sequence = 0;
    }

    /** Delivers one Opus packet to the players within distance of the entity right now. */
    synchronized void send(byte[] opus) {
        net.minecraft.world.entity.Entity source = entity.getEntity();
        net.minecraft.world.phys.Vec3 from = source.m_20182_();
        double maxSqr = (double) distance * distance;
        SentVoice voice = new SentVoice(id, source.m_20148_(), opus, whispering, distance, sequence++);
        for (net.minecraft.world.entity.player.Player player : source.m_9236_().m_6907_()) {
            if (player != source && player.m_20182_().m_82557_(from) <= maxSqr) {
                api.record(player.m_20148_(), voice);
            }
        }
    }
}
