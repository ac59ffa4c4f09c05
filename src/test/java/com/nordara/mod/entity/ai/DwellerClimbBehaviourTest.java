package com.nordara.mod.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import java.io.File;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The climb goal, run by the stand-in mob tick: a stalk-chase dweller below a wall, its player on top. */
class DwellerClimbBehaviourTest {
    @TempDir
    File dir;

    private TestWorld world;
    private ServerPlayer player;

    /** A stone block x 0..8 whose top is at y = top; the player stands on it, the dweller west of it. */
    private DwellerEntity dwellerBelowWall(int top) {
        world = TestWorld.boot(dir);
        world.level.fill(0, 64, -6, 8, top - 1, 6, Blocks.STONE);
        player = world.join("Alex", 5.5, 0.5);
        player.m_6021_(5.5, top, 0.5);
        return world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, -4.5, 64, 0.5);
    }

    /** Up the wall's face, higher than a jump (about 1.25 blocks) could lift it. */
    private static boolean onWallFace(DwellerEntity dweller) {
        return dweller.m_20185_() < 0.0D && dweller.m_20186_() > 65.5D;
    }

    private static boolean onFloor(DwellerEntity dweller) {
        return dweller.m_20096_() && dweller.m_20186_() == 64.0D;
    }

    @Test
    void climbsTheWallAndVaultsOntoTheTargetsLedge() {
        DwellerEntity dweller = dwellerBelowWall(67);
        assertTrue(world.tickUntil(100, () -> onWallFace(dweller)), "climbed the wall's face");
        assertTrue(world.tickUntil(60, () -> dweller.m_20096_() && dweller.m_20185_() > 0.0D),
                "vaulted over onto the top, at " + dweller.m_20182_());
        assertEquals(67.0D, dweller.m_20186_(), 1e-6);
        assertTrue(dweller.m_20280_(player) < 16.0D, "within 4 blocks of its target");
    }

    @Test
    void aClimbStuckUnderAnOverhangEndsAndIsNotRetriedForSixtyTicks() {
        DwellerEntity dweller = dwellerBelowWall(71);
        // The ledge over the foot of the wall stops the 2.9-high dweller with its feet at 65.1.
        world.level.fill(-1, 68, -6, -1, 68, 6, Blocks.STONE);
        assertTrue(world.tickUntil(100, () -> dweller.m_20186_() > 65.0D), "started climbing");
        assertTrue(world.tickUntil(40, () -> onFloor(dweller)), "gave up and dropped back");
        int waited = 0;
        while (onFloor(dweller) && waited < 120) {
            world.tick(1);
            waited++;
        }
        assertTrue(waited > 45 && waited < 70, "climbed again after " + waited + " ticks on the floor");
    }

    @Test
    void aClimbEndsWhenTheTargetDies() {
        DwellerEntity dweller = dwellerBelowWall(70);
        assertTrue(world.tickUntil(100, () -> onWallFace(dweller)), "climbing");
        player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
        assertTrue(world.tickUntil(20, () -> onFloor(dweller)), "dropped back, at " + dweller.m_20182_());
        world.tick(40);
        assertTrue(onFloor(dweller), "did not climb again");
    }
}
