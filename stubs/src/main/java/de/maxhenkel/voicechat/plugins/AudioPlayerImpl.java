// Stand-in for the Simple Voice Chat mod's audio player (host side), written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Pulls one frame every 20 ms on the audio thread, encodes it and sends it on the channel. */
public class AudioPlayerImpl implements AudioPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("voicechat");
    private static final long FRAME_MILLIS = 20;

    private final VoicechatServerApiImpl api;
    private final EntityAudioChannelImpl channel;
    private final OpusEncoder encoder;
    private final Supplier<short[]> frames;
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean playing = new AtomicBoolean();
    private volatile Runnable onStopped;
    private volatile ScheduledFuture<?> task;

    AudioPlayerImpl(VoicechatServerApiImpl api, EntityAudioChannelImpl channel, OpusEncoder encoder,
            Supplier<short[]> frames) {
        this.api = api;
        this.channel = channel;
        this.encoder = encoder;
        this.frames = frames;
    }

    @Override
    public void startPlaying() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        playing.set(true);
        api.started(this);
        // Every player shares the API's single scheduler thread, so a slow supplier or encoder
        // delays all others, whereas the mod runs each player on its own thread.
        task = api.scheduler().scheduleAtFixedRate(this::sendFrame, 0, FRAME_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void sendFrame() {
        if (!playing.get()) {
            return;
        }
        try {
            short[] frame = frames.get();
            if (frame == null) {
                stopPlaying();
                return;
            }
            byte[] opus = encoder.encode(frame);
            if (playing.get()) {
                channel.send(opus);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Audio player failed", e);
            stopPlaying();
        }
    }

    @Override
    public void stopPlaying() {
        if (!playing.compareAndSet(true, false)) {
            return;
        }
        ScheduledFuture<?> running = task;
        if (running != null) {
            running.cancel(false);
        }
        api.stopped(this);
        Runnable callback = onStopped;
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing.get();
    }

    @Override
    public void setOnStopped(Runnable onStopped) {
        this.onStopped = onStopped;
    }
}
