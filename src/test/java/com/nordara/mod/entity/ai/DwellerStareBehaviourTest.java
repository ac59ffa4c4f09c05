/*
 * Places stare dwellers east of a daytime player facing west and checks their approach, holding
 * distance, flight and removal. A dweller far off comes within 20 blocks and faces the player, and
 * 25 unbroken ticks of eye contact remove it with the spotted sound and a log line. A player under
 * eight blocks makes it flee past 14. Runs of eye contact broken each 25th tick never reach the
 * count, so its stare timer ends it silently. lookAt comes from the Peek tests and shares their
 * yaw convention.
 */
package com.nordara.mod.entity.ai;

import static com.nordara.mod.entity.ai.DwellerPeekBehaviourTest.lookAt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;

import java.io.File;
import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stare dwellers east of a player on flat ground; the player looks west (away) unless told otherwise. */
class DwellerStareBehaviourTest {
    @TempDir
    File dir;
    TestWorld world;
    ServerPlayer player;

    @BeforeEach
    void setUp() {
        world = TestWorld.boot(dir);
        world.level.setDayTime(6000);
        player = world.join("Steve", 0.5, 0.5);
        player.setView(90, 0);
    }

    double distance(DwellerEntity dweller) {
        // The square root turns the squared result into blocks for the 20, 14 and 12 thresholds
        // below.
        return Math.sqrt(dweller.m_20280_(player));
    }

    boolean heard(SoundEvent sound) {
        return player.heardSounds().stream().anyMatch(s -> s.sound() == sound);
    }

    String log() throws Exception {
        return Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
    }

    @Test
    void comesCloserFromFarLooksAtThePlayerAndIsGoneAfterEyeContact() throws Exception {
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STARE, 32.5, 64, 0.5);
        assertTrue(world.tickUntil(150, () -> distance(dweller) <= 20), "never came closer");
        Vec3 toPlayer = player.m_146892_().m_82546_(dweller.m_146892_()).m_82541_();
        // A dot product above 0.95 between unit vectors keeps its view within about 18 degrees of
        // the player.
        assertTrue(dweller.m_20252_(1.0F).m_82526_(toPlayer) > 0.95, "looks at the player");

        lookAt(player, dweller.m_146892_());
        // Twenty-four ticks leave it present; the 25th matches eyeContactTicks=25 in the log.
        world.tick(24);
        assertFalse(dweller.m_213877_());
        world.tick(1);
        assertTrue(dweller.m_213877_());
        assertTrue(heard(SoundRegistry.SPOTTED.get()));
        assertTrue(log().contains("decision=REMOVED reason=stare_eye_contact behavior=stare eyeContactTicks=25"), log());
    }

    @Test
    void inTheBandItHoldsWhileWatchedAndComesNoCloserThanFourteenOnceUnwatched() {
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STARE, 20.5, 64, 0.5);
        // Looking at a point one block above its feet for 40 ticks counts as watching while it is
        // in the band.
        lookAt(player, dweller.m_20182_().m_82520_(0, 1.0, 0));
        world.tick(40);
        player.setView(90, 0);
        world.tick(45);
        // Still within 0.1 of 20 blocks after being watched and then unwatched for 45 ticks means
        // it held its place.
        assertTrue(Math.abs(distance(dweller) - 20) < 0.1, "moved to " + dweller.m_20182_());
        assertTrue(world.tickUntil(100, () -> distance(dweller) <= 14), "never came closer");
        world.tick(20);
        // After 20 more ticks it must still be over 12 blocks away and not fleeing.
        assertTrue(distance(dweller) > 12 && !dweller.isFleeing(), "at " + distance(dweller));
    }

    @Test
    void aPlayerWithinEightBlocksMakesItFlee() {
        // Spawned seven blocks away, under eight, so one tick is enough to start the flee and its
        // cry.
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STARE, 7.5, 64, 0.5);
        world.tick(1);
        assertTrue(dweller.isFleeing() && heard(SoundRegistry.FLEE_1.get()));
        assertTrue(world.tickUntil(60, () -> distance(dweller) > 14), "still at " + dweller.m_20182_());
    }

    @Test
    void brokenEyeContactRestartsTheCountAndTheStareTimerEndsItSilently() throws Exception {
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STARE, 20.5, 64, 0.5);
        int ticks = 0;
        while (!dweller.m_213877_() && ticks < 500) {
            lookAt(player, dweller.m_146892_());
            // Each cycle is 24 ticks of contact and one away, 25 in all, so the contact count
            // restarts before it reaches 25.
            world.tick(24);
            player.setView(90, 0);
            world.tick(1);
            ticks += 25;
        }
        // At 25 ticks per cycle, at least 240 ticks means about ten cycles passed before the timer
        // ended it.
        assertTrue(dweller.m_213877_() && ticks >= 240, "gone after " + ticks);
        assertFalse(heard(SoundRegistry.SPOTTED.get()));
        assertTrue(log().contains("reason=stare_finished behavior=stare eyeContactTicks="), log());
    }
}
