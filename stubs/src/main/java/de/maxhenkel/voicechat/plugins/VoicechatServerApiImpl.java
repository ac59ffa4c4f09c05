// Stand-in for the Simple Voice Chat mod's server API implementation (host side),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

public class VoicechatServerApiImpl implements VoicechatServerApi {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Voice chat audio player");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<AudioPlayerImpl> playing = ConcurrentHashMap.newKeySet();
    private final Map<UUID, List<SentVoice>> received = new ConcurrentHashMap<>();

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoderImpl();
    }

    @Override
    public OpusDecoder createDecoder() {
        return new OpusDecoderImpl();
    }

    @Override
    public Entity fromEntity(Object entity) {
        return VoiceEntity.of(entity);
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return entity instanceof VoiceEntity voiceEntity ? new EntityAudioChannelImpl(this, channelId, voiceEntity) : null;
    }

    @Override
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audioSupplier) {
        // Only channels from createEntityAudioChannel fit this cast, and any other AudioChannel
        // throws ClassCastException, while the mod also plays through its locational and static
        // channels.
        return new AudioPlayerImpl(this, (EntityAudioChannelImpl) channel, encoder, audioSupplier);
    }

    @Override
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, short[] audio) {
        int[] offset = {0};
        // Cut into 960-sample frames; the last one is padded with silence.
        return createAudioPlayer(channel, encoder, () -> {
            if (offset[0] >= audio.length) {
                return null;
            }
            short[] frame = Arrays.copyOfRange(audio, offset[0], offset[0] + OpusDecoderImpl.FRAME_SIZE);
            offset[0] += OpusDecoderImpl.FRAME_SIZE;
            return frame;
        });
    }

    ScheduledExecutorService scheduler() {
        return scheduler;
    }

    void started(AudioPlayerImpl player) {
        playing.add(player);
    }

    void stopped(AudioPlayerImpl player) {
        playing.remove(player);
    }

    void stopAllPlayers() {
        List.copyOf(playing).forEach(AudioPlayerImpl::stopPlaying);
    }

    /**
     * Host-side log of delivered packets, kept per player and never trimmed, where the mod sends
     * these over the network instead of storing them.
     */
    void record(UUID playerId, SentVoice voice) {
        List<SentVoice> list = received.computeIfAbsent(playerId, id -> new ArrayList<>());
        synchronized (list) {
            list.add(voice);
        }
    }

    /** Everything sent to that player so far, oldest first. */
    public List<SentVoice> received(UUID playerId) {
        List<SentVoice> list = received.getOrDefault(playerId, List.of());
        synchronized (list) {
            return List.copyOf(list);
        }
    }
}
