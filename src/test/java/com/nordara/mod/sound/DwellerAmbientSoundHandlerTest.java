package com.nordara.mod.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DwellerAmbientSoundHandlerTest {
    private static final Set<String> PLANT = Set.of("nordara:moving_plant");
    private static final Set<String> CAVE = Set.of("nordara:breathing_1", "nordara:scratch_1", "nordara:scratch_2", "nordara:scratching");

    @TempDir
    File dir;

    @Test
    void aPlayerByATreeInAForestIsSentTheMovingPlantSoundNearTheTree() {
        TestWorld world = TestWorld.boot(dir);
        world.level.setDefaultBiome(Biomes.FOREST);
        tree(world, 4, 0, 18);
        ServerPlayer player = world.join("Near", 0.5, 0.5);
        ServerPlayer far = world.join("Far", 200.5, 0.5);
        // 9% a due time, one due time at least every 1,100 ticks: missing 227 in a row is below 1e-9.
        assertTrue(run(world, player, PLANT, 250_000, t -> !t.isEmpty()).size() > 0);
        ServerPlayer.HeardSound sound = sounds(player, PLANT).get(0);
        assertEquals(SoundSource.HOSTILE, sound.source());
        assertTrue(Math.abs(sound.position().f_82479_ - 4.5) <= 0.7 && Math.abs(sound.position().f_82481_ - 0.5) <= 0.7
                && Math.abs(sound.position().f_82480_ - 64.5) <= 0.3, sound::toString);
        assertTrue(sounds(far, PLANT).isEmpty());
    }

    @Test
    void thePlantContextNeedsATreeAndATaggedBiomeOrFivePlantsAndLeavingItStopsTheSound() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("P", 0.5, 0.5);
        int z = 0;
        for (Holder<Biome> biome : List.of(Biomes.FOREST, Biomes.JUNGLE, Biomes.TAIGA, Biomes.SAVANNA, Biomes.PLAINS)) {
            z += 100;
            world.level.setBiome(0, z, biome);
            tree(world, 10, z, 18);
            assertEquals(biome == Biomes.PLAINS ? 0 : 1, stopsAfterVisit(world, player, z), biome.toString());
        }
        ClientboundStopSoundPacket stop = (ClientboundStopSoundPacket) player.f_8906_.sentPackets().get(0);
        assertEquals("nordara:moving_plant", stop.getName().toString());
        assertEquals(SoundSource.HOSTILE, stop.getSource());

        // In plains (z = 500) on stone: four plants are not enough, a fifth one is.
        List<Block> plants = List.of(Blocks.DANDELION, Blocks.OAK_SAPLING, Blocks.f_50034_, Blocks.f_50191_, Blocks.f_50440_);
        for (int i = 0; i < plants.size(); i++) {
            world.level.m_46597_(new BlockPos(2 + i, 64, 502), plants.get(i).m_49966_());
            assertEquals(i == 4 ? 1 : 0, stopsAfterVisit(world, player, z), "plants: " + (i + 1));
        }

        // A log with three leaves near it is no tree, with four it is.
        world.level.setBiome(0, 600, Biomes.FOREST);
        tree(world, 10, 600, 3);
        assertEquals(0, stopsAfterVisit(world, player, 600));
        world.level.m_46597_(new BlockPos(12, 65, 600), Blocks.OAK_LEAVES.m_49966_());
        assertEquals(1, stopsAfterVisit(world, player, 600));
    }

    @Test
    void movingPlantPlaysOnTheCheckScheduleAfterItsDelaysAndOnlyByChance() {
        TestWorld world = TestWorld.boot(dir);
        world.level.setDefaultBiome(Biomes.FOREST);
        tree(world, 4, 0, 18);
        ServerPlayer player = world.join("P", 0.5, 0.5);
        long start = world.level.m_46467_();
        // 400,000 ticks hold at least 363 due times: fewer than two plays is below 1e-12.
        List<Long> times = run(world, player, PLANT, 400_000, t -> t.size() >= 2 && world.level.m_46467_() >= start + 100_000);
        assertTrue(times.size() >= 2);
        for (int i = 0; i < times.size(); i++) {
            assertEquals(0, (times.get(i) + player.m_19879_()) % 20, times::toString);
            assertTrue(i == 0 || times.get(i) - times.get(i - 1) >= 440, times::toString);
        }
        // 100,000 ticks hold at most 227 due times: played every time would be at least 90 plays,
        // at 9% even 60 is below 1e-9.
        assertTrue(times.stream().filter(t -> t <= start + 100_000).count() < 60, times::toString);
    }

    @Test
    void playersDeepInCavesAreSentCaveSoundsAroundThemOnTheirOwnScheduleOthersNone() {
        TestWorld world = TestWorld.boot(dir);
        List<ServerPlayer> cave = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            cave.add(caveDweller(world, "C" + i, 100 * i));
        }
        ServerPlayer sky = world.join("Sky", 1000.5, 0.5);
        ServerPlayer roofed = world.join("Roofed", 2000.5, 0.5);
        world.level.fill(1999, 66, -1, 2001, 66, 1, Blocks.GLASS);
        List<Long> firstChecks = cave.stream().map(p -> firstCheck(world, p)).toList();
        List<List<Long>> times = record(world, cave, CAVE, 10_000, t -> false);
        // About 170 gaps: were the least one 240 instead of 320, all would miss 240..319 with odds below 1e-9.
        for (int p = 0; p < cave.size(); p++) {
            ServerPlayer player = cave.get(p);
            List<Long> t = times.get(p);
            assertTrue(t.size() >= 12, t::toString);
            assertTrue(t.get(0) - firstChecks.get(p) >= 160 && t.get(0) - firstChecks.get(p) <= 760, t::toString);
            for (int i = 0; i < t.size(); i++) {
                assertEquals(0, (t.get(i) + player.m_19879_()) % 20, t::toString);
                assertTrue(i == 0 || t.get(i) - t.get(i - 1) >= 320 && t.get(i) - t.get(i - 1) <= 760, t::toString);
            }
            for (ServerPlayer.HeardSound sound : sounds(player, CAVE)) {
                double dx = sound.position().f_82479_ - player.m_20185_();
                double dz = sound.position().f_82481_ - player.m_20189_();
                double dy = sound.position().f_82480_ - player.m_20186_();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                assertTrue(horizontal >= 5 && horizontal <= 11 && dy >= -1 && dy <= 2 && sound.source() == SoundSource.HOSTILE, sound::toString);
            }
        }
        assertTrue(sounds(sky, CAVE).isEmpty());
        assertTrue(sounds(roofed, CAVE).isEmpty());
    }

    @Test
    void freshPlayersWaitTheFirstDelaysBeforeAnyPlantOrCaveSound() {
        TestWorld world = TestWorld.boot(dir);
        world.level.setDefaultBiome(Biomes.FOREST);
        List<ServerPlayer> players = new ArrayList<>();
        for (int i = 0; i < 1300; i++) {
            players.add(caveDweller(world, "P" + i, 0));
        }
        tree(world, 2, 30, 2, 18);
        // A first delay from 0 would play some player's sound before the 160th or, at 9%, the
        // 220th tick with odds above 1 - 1e-9 across 1,300 players.
        long joined = world.level.m_46467_();
        List<List<Long>> cave = record(world, players, CAVE, 220, t -> false);
        assertTrue(cave.stream().flatMap(List::stream).allMatch(t -> t > joined + 160), cave::toString);
        assertTrue(players.stream().allMatch(p -> sounds(p, PLANT).isEmpty()));
    }

    @Test
    void loggingOutDropsThePlayersTimers() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = caveDweller(world, "P", 0);
        assertEquals(1, run(world, player, CAVE, 800, t -> !t.isEmpty()).size());
        CompoundTag saved = player.m_20240_(new CompoundTag());
        world.server.logout(player);
        // The old timer falls due while the player is away; kept, it would play at the first check.
        run(world, player, CAVE, 800, t -> false);
        ServerPlayer back = world.server.joinPlayer("P", 2);
        back.m_20258_(saved);
        long rejoined = world.level.m_46467_();
        List<Long> times = run(world, back, CAVE, 800, t -> !t.isEmpty());
        assertEquals(player.m_20148_(), back.m_20148_());
        assertTrue(times.get(0) - rejoined >= 160, times::toString);
    }

    private static void tree(TestWorld world, int x, int z, int leaves) {
        tree(world, x, 64, z, leaves);
    }

    /** A log two high at x, y, z with the given number of leaves over it (up to 18). */
    private static void tree(TestWorld world, int x, int y, int z, int leaves) {
        world.level.fill(x, y, z, x, y + 1, z, Blocks.OAK_LOG);
        for (int i = 0; i < leaves; i++) {
            world.level.m_46597_(new BlockPos(x - 1 + i % 3, y + 2 + i / 9, z - 1 + i / 3 % 3), Blocks.OAK_LEAVES.m_49966_());
        }
    }

    /** Stands the player on stone at 0.5, z + 0.5, then moves them away: the stop packets this sent. */
    private static int stopsAfterVisit(TestWorld world, ServerPlayer player, int z) {
        world.level.fill(-7, 63, z - 7, 7, 63, z + 7, Blocks.STONE);
        int before = player.f_8906_.sentPackets().size();
        player.m_6021_(0.5, 64, z + 0.5);
        run(world, player, PLANT, 100, t -> false);
        assertEquals(before, player.f_8906_.sentPackets().size());
        player.m_6021_(60.5, 64, z + 0.5);
        run(world, player, PLANT, 200, t -> false);
        return player.f_8906_.sentPackets().size() - before;
    }

    /** A player in an enclosed air pocket at y 30, deep in the stone (too small for a dweller to appear 32 or more blocks away). */
    private static ServerPlayer caveDweller(TestWorld world, String name, int x) {
        world.level.fill(x - 2, 30, -2, x + 2, 33, 2, Blocks.AIR);
        ServerPlayer player = world.join(name, x + 0.5, 0.5);
        player.m_6021_(x + 0.5, 30, 0.5);
        return player;
    }

    /** The game time of the player's first check: the next tick at which time + entity id is a multiple of 20. */
    private static long firstCheck(TestWorld world, ServerPlayer player) {
        long t = world.level.m_46467_() + 1;
        return t + Math.floorMod(-(t + player.m_19879_()), 20);
    }

    private static List<ServerPlayer.HeardSound> sounds(ServerPlayer player, Set<String> ids) {
        return player.heardSounds().stream().filter(s -> ids.contains(s.sound().toString())).toList();
    }

    /** Ticks until the times the player was sent one of the sounds satisfy done, at most max ticks; returns them. */
    private static List<Long> run(TestWorld world, ServerPlayer player, Set<String> ids, int max, Predicate<List<Long>> done) {
        return record(world, List.of(player), ids, max, done).get(0);
    }

    /** Ticks by day (so no surface encounter starts) until the first player's times pass done; each player's times. */
    private static List<List<Long>> record(TestWorld world, List<ServerPlayer> players, Set<String> ids, int max, Predicate<List<Long>> done) {
        List<List<Long>> times = new ArrayList<>();
        players.forEach(p -> times.add(new ArrayList<>()));
        for (int i = 0; i < max && !done.test(times.get(0)); i++) {
            List<Integer> before = players.stream().map(p -> sounds(p, ids).size()).toList();
            world.level.setDayTime(6000);
            world.server.tick();
            for (int p = 0; p < players.size(); p++) {
                if (sounds(players.get(p), ids).size() > before.get(p)) {
                    times.get(p).add(world.level.m_46467_());
                }
            }
        }
        return times;
    }
}
