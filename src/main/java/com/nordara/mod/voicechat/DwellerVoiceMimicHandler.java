/*
 * Records each non-group player's microphone audio into short clips and later replays a louder
 * copy of one clip from a nearby Dweller. Microphone packets feed a per-player PlayerRecorder,
 * which decodes Opus frames and closes a clip after a silence gap or at a frame cap; finished
 * clips go into a bounded FIFO queue. A Forge end-of-tick handler advances the tick clock, flushes
 * silent recorders and drops idle ones. When nothing is playing and the cooldown has run out, it
 * pairs the oldest eligible clip with the closest qualifying Dweller and plays it on an entity
 * audio channel. All shared state is guarded by the instance lock, including inside the playback
 * stop callback.
 */
package com.nordara.mod.voicechat;

import com.mojang.logging.LogUtils;
import com.nordara.mod.entity.DwellerEntity;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public final class DwellerVoiceMimicHandler {
    /**
     * Single shared instance; the constructor is private so the plugin and the Forge bus both work
     * on this object.
     */
    public static final DwellerVoiceMimicHandler INSTANCE = new DwellerVoiceMimicHandler();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Decoded frames of any other length are dropped in record.
     */
    private static final int VOICE_FRAME_SIZE = 960;
    private static final int MIN_CLIP_FRAMES = 12;
    private static final int MAX_CLIP_FRAMES = 220;
    private static final int SILENCE_END_TICKS = 8;
    private static final int MIN_REPLAY_DELAY_TICKS = 35;
    private static final int MAX_PENDING_CLIPS = 16;
    /**
     * 3600 ticks, used both to expire queued clips and to drop recorders that have been idle this
     * long.
     */
    private static final int MAX_PENDING_AGE_TICKS = 20 * 60 * 3;
    private static final int CLIP_LOG_COOLDOWN_TICKS = 200;
    private static final int MIN_REPLAY_COOLDOWN_TICKS = 600;
    private static final int EXTRA_REPLAY_COOLDOWN_TICKS = 600;
    private static final double DWELLER_MIMIC_RANGE = 170.0D;
    /**
     * Kept squared so findNearestDweller can compare against squared distances; it is also the
     * starting bound there.
     */
    private static final double DWELLER_MIMIC_RANGE_SQR = DWELLER_MIMIC_RANGE * DWELLER_MIMIC_RANGE;
    private static final float MIMIC_HEARING_DISTANCE = 160.0F;
    private static final float WHISPER_HEARING_DISTANCE = 48.0F;
    private static final float MIMIC_VOLUME_MULTIPLIER = 1.65F;

    /**
     * One recorder per speaking player, keyed by UUID, created lazily and removed by
     * cleanupIdleRecorders or stop.
     */
    private final Map<UUID, PlayerRecorder> recorders = new HashMap<>();
    /**
     * Oldest clip first; addPendingClip trims from the front past MAX_PENDING_CLIPS.
     */
    private final Deque<VoiceClip> pendingClips = new ArrayDeque<>();

    private VoicechatServerApi voicechat;
    /**
     * At most one playback exists at a time; it is paired with the Dweller it is played from.
     */
    private AudioPlayer currentPlayback;
    private DwellerEntity currentPlaybackDweller;
    private boolean forgeRegistered;
    private long serverTicks;
    /**
     * Starts negative so the first queued clip logs at info: at serverTicks 0, 0 - (-200) = 200
     * meets the cooldown.
     */
    private long lastClipLogTick = -CLIP_LOG_COOLDOWN_TICKS;
    private int replayCooldownTicks;

    private DwellerVoiceMimicHandler() {
    }

    /**
     * Safe to call again after stop: forgeRegistered stays true, so the listener is never
     * registered twice.
     */
    public synchronized void start(VoicechatServerApi voicechat) {
        this.voicechat = voicechat;
        registerForgeListener();
        LOGGER.info("Dweller voice mimic handler started");
    }

    /**
     * The Forge listener stays registered, but onServerTick returns early once voicechat is null.
     */
    public synchronized void stop() {
        if (currentPlayback != null && currentPlayback.isPlaying()) {
            currentPlayback.stopPlaying();
        }

        currentPlayback = null;
        currentPlaybackDweller = null;
        pendingClips.clear();
        recorders.values().forEach(PlayerRecorder::close);
        recorders.clear();
        voicechat = null;
        replayCooldownTicks = 0;
    }

    private void registerForgeListener() {
        if (forgeRegistered) {
            return;
        }

        MinecraftForge.EVENT_BUS.register(this);
        forgeRegistered = true;
    }

    /**
     * Players in a group and senders that are not a ServerPlayer are ignored; a completed clip is
     * returned only when a packet closes one.
     */
    public synchronized void onMicrophonePacket(MicrophonePacketEvent event) {
        VoicechatConnection senderConnection = event.getSenderConnection();
        if (senderConnection == null || senderConnection.isInGroup()) {
            return;
        }

        if (!(senderConnection.getPlayer().getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // Falls back to the event's API if start has not yet run, so recording can begin before
        // the server-started event.
        VoicechatServerApi api = voicechat != null ? voicechat : event.getVoicechat();
        if (api == null) {
            return;
        }

        PlayerRecorder recorder = recorders.computeIfAbsent(player.m_20148_(),
                uuid -> new PlayerRecorder(api.createDecoder()));
        VoiceClip completed = recorder.record(player.m_20148_(), event.getPacket(), serverTicks);
        if (completed != null) {
            addPendingClip(completed);
        }
    }

    @SubscribeEvent
    public synchronized void onServerTick(TickEvent.ServerTickEvent event) {
        // serverTicks advances only in the END phase while started, so clip timestamps and gaps
        // use this clock alone.
        if (event.phase != TickEvent.Phase.END || voicechat == null) {
            return;
        }

        // Incremented before flushing so the silence gap includes the current tick.
        serverTicks++;
        flushSilentRecorders();
        cleanupIdleRecorders();
        stopPlaybackIfDwellerInvalid();

        // The cooldown does not count down while a clip is still playing.
        if (currentPlayback != null && currentPlayback.isPlaying()) {
            return;
        }

        currentPlayback = null;
        currentPlaybackDweller = null;

        // Searching for a candidate only happens on the tick after the cooldown reaches zero.
        if (replayCooldownTicks > 0) {
            replayCooldownTicks--;
            return;
        }

        PlaybackCandidate candidate = findPlaybackCandidate(event.getServer());
        if (candidate != null) {
            startPlayback(candidate.dweller(), candidate.clip());
        }
    }

    /**
     * Cuts playback short when its Dweller reference is null or fails either entity check.
     */
    private void stopPlaybackIfDwellerInvalid() {
        if (currentPlayback == null) {
            return;
        }

        DwellerEntity dweller = currentPlaybackDweller;
        if (dweller == null || !dweller.m_6084_() || dweller.m_213877_()) {
            if (currentPlayback.isPlaying()) {
                currentPlayback.stopPlaying();
            }

            currentPlayback = null;
            currentPlaybackDweller = null;
        }
    }

    /**
     * record closes a clip only when the next packet arrives, so this catches clips whose speaker
     * has gone quiet.
     */
    private void flushSilentRecorders() {
        for (PlayerRecorder recorder : recorders.values()) {
            VoiceClip completed = recorder.flushIfSilent(serverTicks);
            if (completed != null) {
                addPendingClip(completed);
            }
        }
    }

    /**
     * A recorder that never stored a frame keeps lastFrameTick 0, so it is closed and dropped once
     * serverTicks passes 3600.
     */
    private void cleanupIdleRecorders() {
        Iterator<Map.Entry<UUID, PlayerRecorder>> iterator = recorders.entrySet().iterator();
        while (iterator.hasNext()) {
            PlayerRecorder recorder = iterator.next().getValue();
            if (!recorder.hasCurrentFrames() && serverTicks - recorder.lastFrameTick > MAX_PENDING_AGE_TICKS) {
                recorder.close();
                iterator.remove();
            }
        }
    }

    /**
     * Info logging is limited to one line per 200 ticks; the rest go to debug.
     */
    private void addPendingClip(VoiceClip clip) {
        if (clip.frames().size() < MIN_CLIP_FRAMES) {
            return;
        }

        pendingClips.addLast(clip);

        if (serverTicks - lastClipLogTick >= CLIP_LOG_COOLDOWN_TICKS) {
            LOGGER.info("Queued dweller mimic clip: frames={} whispering={}", clip.frames().size(), clip.whispering());
            lastClipLogTick = serverTicks;
        } else {
            LOGGER.debug("Queued dweller mimic clip: frames={} whispering={}", clip.frames().size(), clip.whispering());
        }

        while (pendingClips.size() > MAX_PENDING_CLIPS) {
            pendingClips.removeFirst();
        }
    }

    /**
     * Scans oldest first. Clips younger than 35 ticks stay queued; clips older than 3600 ticks or
     * whose speaker is missing or fails the checks are removed. Clips with no Dweller near their
     * own speaker stay for a later tick. The first match is removed and returned.
     */
    private PlaybackCandidate findPlaybackCandidate(MinecraftServer server) {
        Iterator<VoiceClip> iterator = pendingClips.iterator();
        while (iterator.hasNext()) {
            VoiceClip clip = iterator.next();
            long ageTicks = serverTicks - clip.createdTick();
            if (ageTicks < MIN_REPLAY_DELAY_TICKS) {
                continue;
            }

            if (ageTicks > MAX_PENDING_AGE_TICKS) {
                iterator.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(clip.playerId());
            if (player == null || player.m_5833_() || !player.m_6084_()) {
                iterator.remove();
                continue;
            }

            DwellerEntity dweller = findNearestDweller(player);
            if (dweller == null) {
                continue;
            }

            iterator.remove();
            return new PlaybackCandidate(clip, dweller);
        }

        return null;
    }

    private DwellerEntity findNearestDweller(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The box is inflated by the range around the player, so its corners reach beyond 170
        // blocks; the squared-distance check below trims them.
        AABB searchArea = player.m_20191_().m_82400_(DWELLER_MIMIC_RANGE);
        List<DwellerEntity> dwellers = level.m_6443_(DwellerEntity.class, searchArea,
                candidate -> candidate.m_6084_() && canMimic(candidate));

        DwellerEntity nearest = null;
        double nearestDistanceSqr = DWELLER_MIMIC_RANGE_SQR;
        for (DwellerEntity dweller : dwellers) {
            double distanceSqr = dweller.m_20280_(player);
            // Using <= means a later Dweller at equal distance replaces an earlier one.
            if (distanceSqr <= nearestDistanceSqr) {
                nearestDistanceSqr = distanceSqr;
                nearest = dweller;
            }
        }

        return nearest;
    }

    /**
     * Only Dwellers in the PEEK or STARE behaviour may mimic.
     */
    private static boolean canMimic(DwellerEntity dweller) {
        DwellerEntity.BehaviorType behavior = dweller.getBehaviorType();
        return behavior == DwellerEntity.BehaviorType.PEEK || behavior == DwellerEntity.BehaviorType.STARE;
    }

    private void startPlayback(DwellerEntity dweller, VoiceClip clip) {
        VoicechatServerApi api = voicechat;
        // Conditions are checked again because the Dweller's state may have changed since it was
        // chosen.
        if (api == null || clip.frames().isEmpty() || !dweller.m_6084_() || dweller.m_213877_() || !canMimic(dweller)) {
            return;
        }

        // Each playback gets a new channel with a random id attached to the Dweller.
        EntityAudioChannel channel = api.createEntityAudioChannel(UUID.randomUUID(), api.fromEntity(dweller));
        if (channel == null) {
            LOGGER.warn("Could not create dweller mimic voice channel for {}", dweller.m_20148_());
            return;
        }

        // A whispered clip is heard within 48 blocks and a normal clip within 160.
        channel.setDistance(clip.whispering() ? WHISPER_HEARING_DISTANCE : MIMIC_HEARING_DISTANCE);
        channel.setWhispering(clip.whispering());

        OpusEncoder encoder = api.createEncoder();
        // The player pulls amplified copies from this deque; pollFirst yields null once it is
        // empty.
        Deque<short[]> frames = new ArrayDeque<>(amplifyFrames(clip.frames()));
        AudioPlayer playback = api.createAudioPlayer(channel, encoder, frames::pollFirst);
        currentPlayback = playback;
        currentPlaybackDweller = dweller;

        // The callback locks the handler because it touches shared fields outside the synchronized
        // methods. It resets state only if this playback is still current, so a stale callback
        // cannot clear a newer one. The cooldown is 600 plus 0 to 600, giving 600 to 1200 ticks.
        playback.setOnStopped(() -> {
            synchronized (this) {
                encoder.close();
                channel.flush();
                if (currentPlayback == playback) {
                    currentPlayback = null;
                    currentPlaybackDweller = null;
                    replayCooldownTicks = MIN_REPLAY_COOLDOWN_TICKS
                            + ThreadLocalRandom.current().nextInt(EXTRA_REPLAY_COOLDOWN_TICKS + 1);
                }
            }
        });

        LOGGER.info("Playing dweller mimic clip: frames={} whispering={} dweller={}", clip.frames().size(),
                clip.whispering(), dweller.m_20148_());
        playback.startPlaying();
    }

    /**
     * Returns new arrays and leaves the clip's frames unchanged. Each sample is scaled by 1.65,
     * cut toward zero by the int cast, then clamped to the short range: 20000 becomes 33000 and
     * clamps to 32767, and -20000 clamps to -32768.
     */
    private List<short[]> amplifyFrames(List<short[]> frames) {
        List<short[]> amplified = new ArrayList<>(frames.size());
        for (short[] frame : frames) {
            short[] newFrame = new short[frame.length];
            for (int i = 0; i < frame.length; i++) {
                int sample = (int) (frame[i] * MIMIC_VOLUME_MULTIPLIER);
                newFrame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            }
            amplified.add(newFrame);
        }

        return amplified;
    }

    /**
     * Accumulates one player's decoded frames into a single open clip and keeps the decoder state
     * across packets.
     */
    private static final class PlayerRecorder {
        private final OpusDecoder decoder;
        private final List<short[]> currentFrames = new ArrayList<>();
        /**
         * Stays null until the first valid frame; finish yields no clip while it is null.
         */
        private UUID playerId;
        private long lastFrameTick;
        /**
         * Once set by any frame it stays true until finish, so one whispered packet marks the
         * whole clip.
         */
        private boolean whispering;

        private PlayerRecorder(OpusDecoder decoder) {
            this.decoder = decoder;
        }

        private VoiceClip record(UUID playerId, MicrophonePacket packet, long tick) {
            VoiceClip completed = null;
            // The previous clip is closed first if the gap exceeds 8 ticks. With a last frame at
            // tick 100, a packet at tick 109 starts a new clip, and one at 108 extends it.
            if (hasCurrentFrames() && tick - lastFrameTick > SILENCE_END_TICKS) {
                completed = finish(tick);
            }

            short[] frame;
            try {
                frame = decoder.decode(packet.getOpusEncodedData());
            } catch (RuntimeException e) {
                // A failed decode resets the decoder and drops only this packet.
                decoder.resetState();
                return completed;
            }

            if (frame == null || frame.length != VOICE_FRAME_SIZE) {
                return completed;
            }

            this.playerId = playerId;
            this.lastFrameTick = tick;
            this.whispering |= packet.isWhispering();
            // Cloned so the stored frame cannot be altered through the decoder's returned array.
            currentFrames.add(frame.clone());

            // At 220 frames the clip is closed at once and later packets start a new one.
            if (currentFrames.size() >= MAX_CLIP_FRAMES) {
                VoiceClip fullClip = finish(tick);
                if (completed != null) {
                    return completed;
                }
                return fullClip;
            }

            return completed;
        }

        private VoiceClip flushIfSilent(long tick) {
            // Same gap rule as record: a gap of 8 ticks or less keeps the clip open.
            if (!hasCurrentFrames() || tick - lastFrameTick <= SILENCE_END_TICKS) {
                return null;
            }

            return finish(tick);
        }

        private boolean hasCurrentFrames() {
            return !currentFrames.isEmpty();
        }

        /**
         * The buffer is cleared and whispering reset even when the clip is too short to keep.
         * createdTick is the finishing tick, so the replay delay counts from the end of speech.
         */
        private VoiceClip finish(long tick) {
            VoiceClip clip = null;
            if (playerId != null && currentFrames.size() >= MIN_CLIP_FRAMES) {
                clip = new VoiceClip(playerId, List.copyOf(currentFrames), whispering, tick);
            }

            currentFrames.clear();
            whispering = false;
            return clip;
        }

        /**
         * The close is guarded so stop and cleanup can both reach a recorder without closing its
         * decoder twice.
         */
        private void close() {
            if (!decoder.isClosed()) {
                decoder.close();
            }

            currentFrames.clear();
        }
    }

    /**
     * frames is an unmodifiable list from List.copyOf, but its arrays are the recorder's clones.
     */
    private record VoiceClip(UUID playerId, List<short[]> frames, boolean whispering, long createdTick) {
    }

    private record PlaybackCandidate(VoiceClip clip, DwellerEntity dweller) {
    }
}
