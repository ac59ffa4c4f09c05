/*
 * Spawns a crawl dweller through the steps in spawnCrawl and checks where finalizing put it, how
 * it attacks and when it is discarded. With yaw 0 looking toward +z, "behind the player" means
 * negative z. After the hit the player turns to face it, and a run of watched ticks leads to
 * discard, logged as crawl_watched. When no survival player is present, or the space behind the
 * player is filled with stone, the spawn becomes stalk-chase at full height and each fallback
 * writes its own reason to the log.
 */
package com.nordara.mod.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.EntityRegistry;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crawl dweller, spawned through finalizeSpawn as the encounter handler spawns it. */
class DwellerCrawlBehaviourTest {
    @TempDir
    File dir;

    private String log() throws IOException {
        return Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
    }

    /** A crawl dweller materialized 30 blocks east of the player, as DwellerEncounterSpawnHandler does it. */
    private static DwellerEntity spawnCrawl(TestWorld world) {
        DwellerEntity dweller = EntityRegistry.DWELLER.get().m_20615_(world.level);
        // The behaviour is set before m_6518_, since that call is where the tests see the crawl
        // moved or turned into stalk-chase.
        dweller.setBehaviorType(DwellerEntity.BehaviorType.CRAWL);
        // The starting x of 30.5 is far outside the 7 to 12 block band the dweller ends up in
        // after finalizing.
        dweller.m_7678_(30.5, 64, 0.5, 0, 0);
        dweller.m_6853_(true);
        dweller.m_6518_(world.level, world.level.m_6436_(new BlockPos(30, 64, 0)), MobSpawnType.NATURAL, null, null);
        world.level.m_7967_(dweller);
        return dweller;
    }

    @Test
    void crawlSpawnsBehindThePlayerCrawlsUpAttacksAndIsDiscardedWhenWatched() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        player.setView(0, 0); // looking toward +z
        DwellerEntity dweller = spawnCrawl(world);
        double dx = dweller.m_20185_() - 0.5;
        double dz = dweller.m_20189_() - 0.5;
        double distance = Math.sqrt(dx * dx + dz * dz);
        assertTrue(distance >= 7 && distance <= 12, "spawned " + distance + " blocks off");
        // The normalised z part must be -0.65 or lower, so with dz = -8 over a distance of 10 it
        // is -0.8 and passes.
        assertTrue(dz / distance <= -0.65, "behind the player");
        assertEquals(1.95F, dweller.m_20206_());

        assertTrue(world.tickUntil(200, () -> player.m_21223_() < 20), "crawled up and attacked");
        assertEquals(1.95F, dweller.m_20206_());
        // 20 - 10 - 2 = 8: a 10-point hit plus 20% of it.
        assertEquals(20 - 10 - 2, player.m_21223_(), 1e-4, "the hit and 20% extra");
        player.m_21153_(20);

        // Yaw 180 faces -z, toward where the dweller spawned.
        player.setView(180, 0); // turns round to face it
        // After 19 watched ticks it must still be present; it must be gone within the next 30.
        world.tick(19);
        assertFalse(dweller.m_213877_());
        assertTrue(world.tickUntil(30, dweller::m_213877_), "discarded while watched");
        assertTrue(log().contains("reason=crawl_watched"), log());
    }

    @Test
    void onlyAnUnbrokenLookDiscardsIt() {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        player.setView(0, 0);
        DwellerEntity dweller = spawnCrawl(world);
        for (int round = 0; round < 4; round++) {
            player.setView(180, 0);
            for (int i = 0; i < 30; i++) {
                world.tick(1);
                // Health is restored every tick, so hits during the rounds never add up to a kill.
                player.m_21153_(20);
            }
            player.setView(0, 0);
            // Two ticks facing away between rounds break the run of watched ticks.
            world.tick(2);
        }
        assertFalse(dweller.m_213877_(), "60 watched ticks, never 20 in a row");
        player.setView(180, 0);
        // A final look that is not broken discards it within 45 ticks.
        assertTrue(world.tickUntil(45, dweller::m_213877_));
    }

    @Test
    void crawlSpawnBecomesStalkChaseWithoutAPlayerOrRoomBehind() throws IOException {
        TestWorld world = TestWorld.boot(dir);
        ServerPlayer player = world.join("Alex", 0.5, 0.5);
        player.setView(0, 0);
        // A creative player is not taken as a target, which the log records as no_valid_player.
        player.m_143403_(GameType.CREATIVE);
        assertEquals(DwellerEntity.BehaviorType.STALK_CHASE, spawnCrawl(world).getBehaviorType());
        assertTrue(log().contains("reason=no_valid_player"), log());

        player.m_143403_(GameType.SURVIVAL);
        // Stone over x -4..5, y 62..67, z -14..-5 fills the band 7 to 12 blocks behind the player
        // at z 0.5.
        world.level.fill(-4, 62, -14, 5, 67, -5, Blocks.STONE);
        DwellerEntity dweller = spawnCrawl(world);
        assertEquals(DwellerEntity.BehaviorType.STALK_CHASE, dweller.getBehaviorType());
        // 2.9 is the stalk-chase height, against 1.95 while crawling.
        assertEquals(2.9F, dweller.m_20206_());
        assertTrue(log().contains("reason=no_safe_behind_space"), log());
    }
}
