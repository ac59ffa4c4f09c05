/*
 * Checks how a dweller replays a player's voice chat speech. Each scene boots a world, places the
 * speaker, the creative listener and usually one dweller. The test feeds Opus-encoded tone frames
 * through the host's microphone entry and ticks the world. Playback runs on the audio thread, not
 * in ticks, so the helpers also sleep in real time and poll what each player has received. The
 * assertions pin down when a clip closes, its frame limit, gain and clamping, range, which dweller
 * replays, cooldown, whispering, and what a server stop discards.
 */
package com.nordara.mod.voicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.entity.DwellerEntity.BehaviorType;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.plugins.SentVoice;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each scene boots its own server; stopping the previous one posts the voice chat stopped event, which
 * clears the singleton handler. The speaker stands 90 blocks from the scene's dweller (in sight, so the
 * dweller keeps contact without starting its stare or peek goal), the creative listener 40 blocks from it.
 */
class DwellerVoiceMimicHandlerTest {
    /**
     * Each scene boots into its own sub-folder, named after the scene, so successive servers in
     * one test never share a save.
     */
    @TempDir
    Path dir;
    /**
     * Replaced by every scene() call; helpers read these fields, so scene() must run before
     * speak() or heard().
     */
    private TestWorld world;
    private ServerPlayer speaker;
    private ServerPlayer listener;

    /**
     * A test may fail before its first scene, leaving world null.
     */
    @AfterEach
    void stopServer() {
        if (world != null) {
            world.host.stop();
        }
    }

    private DwellerEntity scene(String name, BehaviorType behavior) {
        stopServer();
        world = TestWorld.boot(dir.resolve(name).toFile());
        speaker = world.join("Speaker", 0.5, 0.5);
        // 130.5 minus the dweller's 90.5 puts the listener 40 blocks away, and the speaker 90
        // blocks away on the other side.
        listener = world.join("Listener", 130.5, 0.5);
        listener.m_143403_(GameType.CREATIVE);
        // Null leaves the scene empty so the test can place its own dwellers later.
        return behavior == null ? null : world.dweller(behavior, 90.5, 64, 0.5);
    }

    /** A client's microphone: 440 Hz frames of 20 ms, encoded one by one, about 2.5 packets a tick. */
    private void speak(int frames, int loudFrom, int whisperedFrame, boolean group) {
        OpusEncoder encoder = world.host.voiceChat.api().createEncoder();
        for (int i = 0; i < frames; i++) {
            // 960 samples at 48 kHz is one 20 ms frame; the phase index i * 960 + k keeps the sine
            // continuous across frames.
            short[] pcm = new short[960];
            for (int k = 0; k < pcm.length; k++) {
                // Frames before loudFrom peak at 8000 and later ones at 30000, so one clip can
                // hold a quiet part and a loud part.
                pcm[k] = (short) Math.round((i < loudFrom ? 8000 : 30000) * Math.sin(2 * Math.PI * 440 * (i * 960 + k) / 48000.0));
            }
            // Only frame whisperedFrame carries the whisper flag, and -1 marks none.
            world.host.voiceChat.microphonePacket(speaker, encoder.encode(pcm), i == whisperedFrame, group);
            // One tick after every second frame but not after the last. For 20 frames that is 9
            // ticks, so the caller's next tick() counts silence from the final frame.
            if (i % 2 == 1 && i < frames - 1) {
                world.tick(1);
            }
        }
        encoder.close();
    }

    private void speak(int frames) {
        // All quiet, not whispered, not group.
        speak(frames, frames, -1, false);
    }

    private List<SentVoice> heard(ServerPlayer player) {
        return world.host.voiceChat.received(player.m_20148_());
    }

    /** Ticks 1 ms apart (the audio thread sends on its own) until the player hears more; returns the ticks taken. */
    private int tickUntilHeard(ServerPlayer player, int maxTicks) throws InterruptedException {
        int before = heard(player).size();
        // The count is 1-based, so a packet heard after the first tick returns 1.
        for (int ticks = 1; ticks <= maxTicks; ticks++) {
            world.tick(1);
            Thread.sleep(1);
            if (heard(player).size() > before) {
                return ticks;
            }
        }
        throw new AssertionError("no playback within " + maxTicks + " ticks");
    }

    /** Waits in real time until the playback has ended; what the player heard from index {@code from}. */
    private List<SentVoice> playedSince(ServerPlayer player, int from) throws InterruptedException {
        // Stops once the count holds steady across a 150 ms sleep, or after 100 rounds (about 15
        // s); starting last at -1 forces at least one sleep.
        for (int last = -1, waited = 0; last != heard(player).size() && waited < 100; waited++) {
            last = heard(player).size();
            Thread.sleep(150);
        }
        List<SentVoice> all = heard(player);
        return all.subList(from, all.size());
    }

    private List<SentVoice> awaitPlayback(ServerPlayer player, int maxTicks) throws InterruptedException {
        int before = heard(player).size();
        tickUntilHeard(player, maxTicks);
        return playedSince(player, before);
    }

    /**
     * Root mean square over frames [from, to), dividing by 960 samples per frame; a sine of
     * amplitude A gives A / √2.
     */
    private static double rms(short[][] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            for (short s : pcm[i]) {
                sum += (double) s * s;
            }
        }
        return Math.sqrt(sum / ((to - from) * 960.0));
    }

    @Test
    void stareDwellerReplaysSpeechAmplifiedToPlayersNearIt() throws InterruptedException {
        DwellerEntity dweller = scene("job", BehaviorType.STARE);
        // Frames 0 to 9 are quiet (8000) and 10 to 19 loud (30000).
        speak(20, 10, -1, false);
        world.tick(43);
        Thread.sleep(100);
        assertTrue(heard(listener).isEmpty(), "replayed before 9 silent ticks + 35");

        List<SentVoice> voice = awaitPlayback(listener, 20);
        assertEquals(20, voice.size());
        assertEquals(20, heard(speaker).size());
        OpusDecoder decoder = world.host.voiceChat.api().createDecoder();
        short[][] pcm = new short[20][];
        for (int i = 0; i < 20; i++) {
            SentVoice v = voice.get(i);
            assertEquals(dweller.m_20148_(), v.sourceId());
            assertEquals(160.0F, v.distance());
            assertTrue(!v.whispering());
            pcm[i] = decoder.decode(v.opus());
        }
        // Quiet frames should come back at 8000 / √2 × 1.65, about 9334, within 800; the first
        // three frames are left out.
        assertEquals(8000 / Math.sqrt(2) * 1.65, rms(pcm, 3, 10), 8000 * 0.1);
        // 30000 × 1.65 exceeds the 16-bit range; an RMS above 24000 requires samples held near
        // full scale, as clamping keeps them.
        assertTrue(rms(pcm, 13, 20) > 24000, "loud speech not clamped: " + rms(pcm, 13, 20));
    }

    @Test
    void clipEndsAfterMoreThan8SilentTicksOrAt220Frames() throws InterruptedException {
        scene("silence", BehaviorType.STARE);
        // Eight silent ticks do not split the clip, so both 6-frame parts form one 12-frame clip;
        // nine ticks then close it, and the 14 frames begin another.
        speak(6);
        world.tick(8);
        speak(6);
        world.tick(9);
        speak(14);
        world.tick(9);
        assertEquals(12, awaitPlayback(listener, 60).size());

        scene("full", BehaviorType.STARE);
        // 225 frames are spoken, but the clip stops at 220.
        speak(225);
        world.tick(9);
        assertEquals(220, awaitPlayback(listener, 60).size());
    }

    @Test
    void onePlaybackAtATimeThenCooldownAndWhisperedClipsAt48Blocks() throws InterruptedException {
        scene("cooldown", BehaviorType.STARE);
        // Only frame 5 is whispered, yet every replayed frame is expected whispered at 48 blocks.
        speak(30, 30, 5, false);
        world.tick(9);
        speak(14);
        world.tick(9);
        tickUntilHeard(listener, 60);
        long start = System.nanoTime();
        world.tick(20);
        // Twenty ticks finishing in under 0.3 s show the tick loop does not wait on the playback.
        assertTrue(System.nanoTime() - start < 300_000_000L, "the ticks outlasted the playback");
        List<SentVoice> whispered = playedSince(listener, 0);
        assertEquals(30, whispered.size());
        assertTrue(whispered.stream().allMatch(v -> v.whispering() && v.distance() == 48.0F
                && v.channelId().equals(whispered.get(0).channelId())));
        // The speaker stands 90 blocks from the dweller, beyond the 48-block whisper range.
        assertTrue(heard(speaker).isEmpty(), "whisper heard 90 blocks away");

        int ticks = tickUntilHeard(listener, 1300);
        // The queued 14-frame clip may only play after the cooldown, between 601 and 1230 ticks
        // later.
        assertTrue(ticks > 600 && ticks <= 1230, "cooldown ticks: " + ticks);
        // Index 30 skips the whispered clip already heard.
        List<SentVoice> next = playedSince(listener, 30);
        assertEquals(14, next.size());
        assertTrue(!next.get(0).whispering() && next.get(0).distance() == 160.0F);
    }

    @Test
    void onlyTheNearestPeekOrStareDwellerWithin170BlocksReplays() throws InterruptedException {
        scene("range", null);
        speaker.m_143403_(GameType.CREATIVE);
        // Stalk-chase and crawl dwellers close by never replay; the stare dweller at 130, 130 is
        // about 184 blocks away, past 170.
        world.dweller(BehaviorType.STALK_CHASE, 10.5, 64, 0.5);
        world.dweller(BehaviorType.CRAWL, 0.5, 64, 10.5);
        world.dweller(BehaviorType.STARE, 130.5, 64, 130.5);
        speak(13);
        world.tick(100);
        Thread.sleep(100);
        assertTrue(heard(speaker).isEmpty() && heard(listener).isEmpty());

        // The peek dweller (100 blocks) is nearer than the new stare one (120), and the 13-frame
        // clip recorded earlier waits until one of them appears.
        DwellerEntity peek = world.dweller(BehaviorType.PEEK, 0.5, 64, 100.5);
        world.dweller(BehaviorType.STARE, 120.5, 64, 0.5);
        List<SentVoice> voice = awaitPlayback(speaker, 5);
        assertEquals(13, voice.size());
        assertEquals(peek.m_20148_(), voice.get(0).sourceId());
    }

    @Test
    void staleGroupAndShortClipsAreNotReplayed() throws InterruptedException {
        scene("dropped", null);
        speak(20);
        // 3609 ticks, about three minutes, make this clip stale before any dweller exists.
        world.tick(9 + 20 * 60 * 3);
        speak(20, 20, -1, true);
        world.tick(9);
        // Eleven frames are too short; only the following 12-frame clip is expected to survive.
        speak(11);
        world.tick(9);
        speak(12);
        world.tick(9);
        world.dweller(BehaviorType.STARE, 90.5, 64, 0.5);
        assertEquals(12, awaitPlayback(listener, 60).size());
    }

    @Test
    void serverStopEndsPlaybackAndDropsClipsAndRecorders() throws InterruptedException {
        scene("stop", BehaviorType.STARE);
        speak(100);
        world.tick(9);
        tickUntilHeard(listener, 60);
        speak(20);
        world.tick(9);
        speak(6);
        CompoundTag saved = speaker.m_20240_(new CompoundTag());
        world.host.stop();
        // Whatever has arrived 200 ms after the stop must not grow over the next 300 ms, and the
        // 100-frame clip must be cut short.
        Thread.sleep(200);
        int played = heard(listener).size();
        Thread.sleep(300);
        assertEquals(played, heard(listener).size());
        assertTrue(played < 100, "played on after the stop");

        scene("restarted", BehaviorType.STARE);
        // The speaker in the new server gets the saved data from the old one.
        speaker.m_20258_(saved);
        // Had the stopped server's 6 unfinished frames survived, these 6 would complete a 12-frame
        // clip and play.
        speak(6);
        world.tick(60);
        Thread.sleep(100);
        assertTrue(heard(listener).isEmpty(), "a clip or recording outlived the stop");
        speak(12);
        world.tick(9);
        assertEquals(12, awaitPlayback(listener, 60).size());
    }
}
