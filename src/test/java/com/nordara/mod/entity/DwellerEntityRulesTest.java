/*
 * Checks the dweller's own rules, each test in a freshly booted world: what water does to it,
 * which damage sources can hurt it, when it is discarded after killing a player or after a passive
 * one loses contact, how a chase or flight changes its speed and sounds, which ambient and step
 * sounds it plays, and what its saved data keeps or corrects. Sounds are read from each player's
 * heard-sound list filtered by event, and discards from the debug log written under the test
 * directory.
 */
package com.nordara.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity.BehaviorType;
import com.nordara.mod.registry.EntityRegistry;
import com.nordara.mod.registry.SoundRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayer.HeardSound;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DwellerEntityRulesTest {
    @TempDir
    File dir;

    /**
     * Reads the whole log and throws if nothing has been logged yet, so it is called only after an
     * event that writes a line.
     */
    private String log() throws IOException {
        return Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
    }

    /**
     * Keeps the heard order, so get(0) is the first matching sound the player heard.
     */
    private static List<HeardSound> heard(ServerPlayer player, SoundEvent... sounds) {
        List<SoundEvent> wanted = List.of(sounds);
        return player.heardSounds().stream().filter(s -> wanted.contains(s.sound())).toList();
    }

    private static SoundEvent[] chaseSteps() {
        return new SoundEvent[] {SoundRegistry.CHASE_STEP_1.get(), SoundRegistry.CHASE_STEP_2.get(),
                SoundRegistry.CHASE_STEP_3.get(), SoundRegistry.CHASE_STEP_4.get()};
    }

    @Test
    void waterDiscardsADwellerInItAndPushesOneNearItAway() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        // Water spans x 3 to 5 at y 63; the dweller at x 4.5 stands in it, and the other is 2.5
        // blocks west of its edge.
        world.level.fill(3, 63, -3, 5, 63, 3, Blocks.WATER);
        DwellerEntity near = world.dweller(BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        DwellerEntity inWater = world.dweller(BehaviorType.STALK_CHASE, 4.5, 63, 0.5);
        world.tick(1);
        assertTrue(inWater.m_213877_());
        assertTrue(log().contains("reason=water"));
        // After one tick the near dweller's velocity points toward negative x, away from the
        // water, by more than 0.1.
        assertTrue(near.m_20184_().f_82479_ < -0.1, () -> "pushed away: " + near.m_20184_());
        // Twenty ticks later it is still in the level and west of x 0.
        world.tick(20);
        assertFalse(near.m_213877_());
        assertTrue(near.m_20185_() < 0.0, () -> "at " + near.m_20182_());
    }

    @Test
    void onlyTheKillCommandOrARavagerHurtsADweller() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("P", 30.5, 0.5);
        DwellerEntity dweller = world.dweller(BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        DwellerEntity other = world.dweller(BehaviorType.STALK_CHASE, 5.5, 64, 0.5);
        Ravager ravager = EntityType.RAVAGER.m_20615_(world.level);
        DamageSources sources = dweller.m_269291_();
        // Player and dweller sources are refused and leave the value at 30.0; a ravager's 5 takes
        // it to 25.0, and the last source with Float.MAX_VALUE, the kill-command case from the
        // test name, ends the dweller.
        assertFalse(dweller.m_6469_(sources.m_269075_(player), 5.0F));
        assertFalse(dweller.m_6469_(sources.m_269333_(other), 5.0F));
        assertEquals(30.0F, dweller.m_21223_());
        assertTrue(dweller.m_6469_(sources.m_269333_(ravager), 5.0F));
        assertEquals(25.0F, dweller.m_21223_());
        assertTrue(dweller.m_6469_(sources.m_287172_(), Float.MAX_VALUE));
        assertFalse(dweller.m_6084_());
    }

    @Test
    void aHitThatKillsAPlayerDiscardsTheDweller() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("P", 4.5, 0.5);
        DwellerEntity dweller = world.dweller(BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        // The first wait ends on a hit that takes the player below 20 but leaves them alive, and
        // the dweller stays; only after the hit that kills the player is it discarded, with reason
        // killed_player.
        assertTrue(world.tickUntil(400, () -> player.m_21223_() < 20.0F));
        assertTrue(player.m_6084_());
        assertFalse(dweller.m_213877_(), "a hit that leaves the player alive keeps it");
        assertTrue(world.tickUntil(400, dweller::m_213877_));
        assertFalse(player.m_6084_());
        assertTrue(log().contains("reason=killed_player"));
    }

    @Test
    void passiveDwellersWithoutPlayerContactFor200TicksAreDiscarded() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        world.join("P", 0.5, 0.5);
        // The stare dweller sits in an air pocket at y 4 to 7 under the player; the wall at x -40
        // hides the peek at x -60.5; the peek at z 90.5 is in open sight 90 blocks away, and the
        // one at z -100.5 is 101 blocks away.
        world.level.fill(-1, 4, -1, 1, 7, 1, Blocks.AIR);
        world.level.fill(-40, 64, -20, -40, 75, 20, Blocks.STONE);
        DwellerEntity stareInCave = world.dweller(BehaviorType.STARE, 0.5, 4, 0.5);
        DwellerEntity peekBehindWall = world.dweller(BehaviorType.PEEK, -60.5, 64, 0.5);
        DwellerEntity peekInSight = world.dweller(BehaviorType.PEEK, 0.5, 64, 90.5);
        DwellerEntity peekTooFar = world.dweller(BehaviorType.PEEK, 0.5, 64, -100.5);
        // 199 ticks keep the hidden peek and the 200th discards it, so the limit is exactly 200
        // ticks without contact.
        world.tick(199);
        assertFalse(peekBehindWall.m_213877_());
        world.tick(1);
        assertTrue(peekBehindWall.m_213877_());
        assertTrue(peekTooFar.m_213877_());
        // The stare below and the peek in sight both still count as in contact.
        assertFalse(stareInCave.m_213877_());
        assertFalse(peekInSight.m_213877_());
        assertTrue(log().contains("reason=passive_no_contact"));
    }

    @Test
    void aChaseBoostsSpeedPlaysTheChaseSoundAndChaseSteps() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("P", 14.5, 0.5);
        DwellerEntity dweller = world.dweller(BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        // Once the player is its target, the speed attribute is 0.35 × 1.35 = 0.4725.
        assertTrue(world.tickUntil(40, () -> dweller.m_5448_() == player));
        assertEquals(0.4725, dweller.m_21133_(Attributes.f_22279_), 1.0E-9);
        HeardSound chase = heard(player, SoundRegistry.CHASE_1.get()).get(0);
        // The chase sound plays at 1.25 × 1.35 = 1.6875 and chase steps at 0.35 × 1.35 = 0.4725;
        // the same 1.35 factor shows on the flee and breathing volumes.
        assertEquals(1.25F * 1.35F, chase.volume(), 1.0E-5F);
        assertTrue(world.tickUntil(100, () -> !heard(player, chaseSteps()).isEmpty()));
        assertEquals(0.35F * 1.35F, heard(player, chaseSteps()).get(0).volume(), 1.0E-5F);
        // Switching the player to creative takes the speed back to the base 0.35 within one tick.
        player.m_143403_(GameType.CREATIVE);
        world.tick(1);
        assertEquals(0.35, dweller.m_21133_(Attributes.f_22279_), 1.0E-9);
    }

    @Test
    void aFleeingDwellerPlaysTheFleeSoundAndChaseSteps() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("P", 5.5, 0.5);
        DwellerEntity dweller = world.dweller(BehaviorType.STARE, 0.5, 64, 0.5);
        // A stare dweller 5 blocks from the player starts fleeing within 40 ticks and then makes
        // chase steps, not block steps.
        assertTrue(world.tickUntil(40, dweller::isFleeing));
        assertEquals(1.35F, heard(player, SoundRegistry.FLEE_1.get()).get(0).volume(), 1.0E-5F);
        assertTrue(world.tickUntil(60, () -> !heard(player, chaseSteps()).isEmpty()));
    }

    @Test
    void ambientSoundsAreBreathingWithAScratchOneTimeInTenAndWalkingStepsAreBlockSteps() {
        TestWorld world = TestWorld.boot(dir);
        world.join("P", 0.5, 0.5).setView(90.0F, 0.0F);
        ServerPlayer player = world.join("Listener", 40.5, 2.5);
        player.m_143403_(GameType.CREATIVE);
        DwellerEntity dweller = world.dweller(BehaviorType.STARE, 40.5, 64, 0.5);
        SoundEvent breathing = SoundRegistry.BREATHING_1.get();
        assertTrue(world.tickUntil(230, () -> {
            // The listener is moved two blocks along z from the dweller on every tick, so it stays
            // close however the dweller moves.
            player.m_6021_(dweller.m_20185_(), dweller.m_20186_(), dweller.m_20189_() + 2);
            // A step is a sound whose event path ends in .step, which none of the chase steps
            // checked just below match.
            return !heard(player, breathing).isEmpty() && player.heardSounds().stream()
                    .anyMatch(s -> s.sound().m_11660_().getPath().endsWith(".step"));
        }));
        assertEquals(1.35F, heard(player, breathing).get(0).volume(), 1.0E-5F);
        assertTrue(heard(player, chaseSteps()).isEmpty());
        player.heardSounds().clear();
        // Each of 500 direct calls plays exactly one ambient sound, breathing or one of three
        // scratches; one in ten would be about 50, and 20 to 90 leaves room for chance.
        for (int i = 0; i < 500; i++) {
            dweller.m_8032_();
        }
        int scratches = heard(player, SoundRegistry.SCRATCH_1.get(), SoundRegistry.SCRATCH_2.get(),
                SoundRegistry.SCRATCHING.get()).size();
        assertEquals(500 - scratches, heard(player, breathing).size());
        assertTrue(scratches >= 20 && scratches <= 90, () -> scratches + " scratches");
    }

    @Test
    void saveAndLoadKeepBehaviorCreativeTargetingAndRunType() {
        TestWorld world = TestWorld.boot(dir);
        DwellerEntity saved = world.dweller(BehaviorType.STARE, 0.5, 64, 0.5);
        // The tag stores the behaviour by lower-case name and TargetCreative as false, and loading
        // it over a PEEK dweller restores STARE.
        CompoundTag tag = saved.m_20240_(new CompoundTag());
        assertEquals("stare", tag.m_128461_("Behavior"));
        assertTrue(tag.m_128441_("TargetCreative") && !tag.m_128471_("TargetCreative"));
        DwellerEntity loaded = EntityRegistry.DWELLER.get().m_20615_(world.level);
        loaded.setBehaviorType(BehaviorType.PEEK);
        loaded.m_20258_(tag);
        assertSame(BehaviorType.STARE, loaded.getBehaviorType());

        tag.m_128359_("Behavior", "sprinter");
        tag.m_128379_("TargetCreative", true);
        tag.m_128405_("RunType", 7);
        loaded.m_20258_(tag);
        // An unknown behaviour name loads as STALK_CHASE.
        assertSame(BehaviorType.STALK_CHASE, loaded.getBehaviorType());
        CompoundTag resaved = loaded.m_20240_(new CompoundTag());
        // RunType 7 is saved back as 1, and -4 as 0.
        assertEquals(1, resaved.m_128451_("RunType"));
        assertTrue(resaved.m_128471_("TargetCreative"));
        tag.m_128405_("RunType", -4);
        loaded.m_20258_(tag);
        assertEquals(0, loaded.m_20240_(new CompoundTag()).m_128451_("RunType"));

        ServerPlayer creative = world.join("P", 6.5, 0.5);
        creative.m_143403_(GameType.CREATIVE);
        world.level.m_7967_(loaded);
        // With TargetCreative true loaded from the tag, the dweller targets a creative player
        // within 40 ticks.
        assertTrue(world.tickUntil(40, () -> loaded.m_5448_() == creative));
    }
}
