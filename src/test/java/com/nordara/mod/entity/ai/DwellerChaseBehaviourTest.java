/*
 * Ticks a stalk-chase dweller toward a joined player and watches its height, speed attribute,
 * hits, flee and discard, along with the spawn-debug log reasons and the sounds the player heard.
 * The first test runs a whole encounter in one loop that records per-tick observations and asserts
 * on them after the loop. The other tests change one condition each (the player stepping back, a
 * low roof, a player left to die) to reach one branch. log reads the file TestWorld writes under
 * the temporary directory, so it is only meaningful after boot.
 */
package com.nordara.mod.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stalk-chase and the flee that ends it, on the stand-in server. */
class DwellerChaseBehaviourTest {
    @TempDir
    File dir;

    private String log() throws IOException {
        // The log path is relative to the test's temporary directory, so each test reads only its
        // own world's entries.
        return Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
    }

    @Test
    void stalkChaseReachesHitsPouncesThenFleesAndIsDiscarded() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 20.5, 64, 0.5);
        List<Double> hitDistances = new ArrayList<>();
        int windUpTicks = 0;
        int fleeTick = 0;
        double fleeFrom = 0;
        int tick = 0;
        // Runs until the dweller is discarded or 400 ticks pass; the asserted end tick is 300,
        // well inside the cap.
        while (!dweller.m_213877_() && tick < 400) {
            world.tick(1);
            tick++;
            // m_20280_ yields a squared value, as the 1.5 * 1.5 comparison in the pounce test
            // shows, so the root gives blocks.
            double distance = Math.sqrt(dweller.m_20280_(player));
            if (tick == 10) {
                // By tick 10 the chase boost applies: base 0.35 times 1.35 gives 0.4725.
                assertEquals(0.35 * 1.35, dweller.m_21133_(Attributes.f_22279_), 1e-6, "chase speed boost");
            }
            // Counts ticks before the first hit while the height is 1.95 and the motion check
            // reads zero, which is the wind-up the later assertion wants at least 26 of.
            if (hitDistances.isEmpty() && dweller.m_20206_() == 1.95F && dweller.m_20184_().m_165925_() == 0) {
                windUpTicks++;
            }
            if (player.m_21223_() < 20) {
                hitDistances.add(distance);
                // Restoring health after each hit lets every later hit show as a drop below 20 and
                // keeps the player alive, since a killed player ends the encounter early.
                player.m_21153_(20);
            }
            // Only the first fleeing tick is recorded, with its distance as the baseline for the
            // run-away check.
            if (fleeTick == 0 && dweller.isFleeing()) {
                fleeTick = tick;
                fleeFrom = distance;
                assertEquals(0.35, dweller.m_21133_(Attributes.f_22279_), 1e-6, "no boost while fleeing");
            }
        }
        assertTrue(windUpTicks >= 26, "stood at crawl size winding up for " + windUpTicks + " ticks");
        // The first hit landing from between 1.5 and 3 blocks is the pounce; later hits within 1.5
        // are melee.
        assertTrue(hitDistances.get(0) > 1.5 && hitDistances.get(0) <= 3.0, "pounce hit from " + hitDistances);
        assertTrue(hitDistances.stream().skip(1).anyMatch(d -> d <= 1.5), "melee hits at " + hitDistances);
        assertEquals(200, fleeTick, "flees after 200 ticks on its target");
        // Flee begins at tick 200 and discard comes at tick 300, a hundred ticks later.
        assertEquals(300, tick, "discarded 100 ticks after the flee began");
        assertTrue(Math.sqrt(dweller.m_20280_(player)) > fleeFrom + 8, "ran away from the player");
        assertTrue(log().contains("reason=start_fleeing") && log().contains("reason=flee_finished"), log());
        assertTrue(player.heardSounds().stream().anyMatch(s -> s.sound() == SoundRegistry.CHASE_1.get()), "chase cry");
        assertTrue(player.heardSounds().stream().anyMatch(s -> s.sound() == SoundRegistry.FLEE_1.get()), "flee cry");
    }

    @Test
    void aPlayerWhoBacksOffDuringTheWindUpIsPouncedOnWithCollisionOff() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 20.5, 64, 0.5);
        assertTrue(world.tickUntil(100, () -> dweller.m_20206_() == 1.95F), "wind-up began");
        // Puts the player seven blocks past the dweller during the wind-up, out of reach of a
        // plain step.
        player.m_6021_(dweller.m_20185_() - 7, 64, 0.5);
        assertTrue(world.tickUntil(100, () -> dweller.f_19794_), "the dash ignores blocks");
        assertTrue(world.tickUntil(10, () -> player.m_21223_() < 20), "the pounce lands");
        // Collision returns before the hit, while the dweller is still more than 1.5 blocks away,
        // as the next check confirms.
        assertFalse(dweller.f_19794_, "collision is back near the target");
        assertTrue(dweller.m_20280_(player) > 1.5 * 1.5);
    }

    @Test
    void aPlayerUnderALowRoofIsReachedByCrawling() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        // A stone roof at y 66, two blocks over the floor, across x -4..8 around the player.
        world.level.fill(-4, 66, -4, 8, 66, 4, Blocks.STONE);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 20.5, 64, 0.5);
        // Passing x 8 means it has gone under the roof's east edge, which it does at the 1.95
        // height.
        assertTrue(world.tickUntil(100, () -> dweller.m_20185_() < 8), "got under the roof");
        assertEquals(1.95F, dweller.m_20206_());
        assertTrue(world.tickUntil(200, () -> player.m_21223_() < 20), "reached and hit the player");
    }

    @Test
    void killingThePlayerDiscardsTheDweller() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 20.5, 64, 0.5);
        // With health not restored, the hits kill the player within 190 ticks and the dweller is
        // discarded with reason killed_player.
        assertTrue(world.tickUntil(190, dweller::m_213877_), "discarded");
        assertFalse(player.m_6084_());
        assertTrue(log().contains("reason=killed_player"), log());
    }
}
