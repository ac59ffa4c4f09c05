/*
 * Builds a stone room whose west doorway holds two chosen blocks, puts a player inside and a
 * stalk-chase dweller outside, then ticks the world and checks how doorway and nearby blocks get
 * cracked, broken and dropped. stagesUntilBroken records each distinct crack stage seen on one
 * block until it is gone, so tests compare exact stage sequences. Each test boots its own world,
 * either through dwellerOutsideRoom or directly, and that must happen before stagesUntilBroken
 * reads the world field. Drops are read from the level after breaking, so door and pane cases
 * differ only in the blocks placed.
 */
package com.nordara.mod.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The break-obstacle goal and the dweller's collision breaking, run by the stand-in mob tick. */
class DwellerBreakObstacleTest {
    /**
     * The two stacked doorway cells in the room's west wall at x 5, z 0; the dweller spawns west
     * of them.
     */
    private static final BlockPos LOWER = new BlockPos(5, 64, 0);
    private static final BlockPos UPPER = new BlockPos(5, 65, 0);

    /**
     * JUnit gives each test a new empty directory, which TestWorld.boot takes as the world's
     * directory.
     */
    @TempDir
    File dir;

    /**
     * Assigned by dwellerOutsideRoom or by the test itself; stagesUntilBroken fails with a null
     * world if called first.
     */
    private TestWorld world;

    /** The player in a stone room (walls 4 high) whose doorway holds the two blocks; the dweller outside. */
    private DwellerEntity dwellerOutsideRoom(Block lower, Block upper) {
        world = TestWorld.boot(dir);
        // Solid stone over x 5..11, y 64..67, z -3..3; the next fill hollows x 6..10, z -2..2,
        // leaving one-block walls four high.
        world.level.fill(5, 64, -3, 11, 67, 3, Blocks.STONE);
        world.level.fill(6, 64, -2, 10, 67, 2, Blocks.AIR);
        // Opens a gap three high at x 5, z 0; the next two lines refill its bottom two cells, so y
        // 66 stays open.
        world.level.fill(5, 64, 0, 5, 66, 0, Blocks.AIR);
        world.level.m_46597_(LOWER, lower.m_49966_());
        world.level.m_46597_(UPPER, upper.m_49966_());
        // The player stands at x 8.5, inside the interior that spans x 6..10.
        world.join("Alex", 8.5, 0.5);
        // The dweller starts at x 0.5, four and a half blocks west of the doorway.
        return world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
    }

    /** Ticks until the block at pos is gone and returns the crack stages shown on it, in order. */
    private List<Integer> stagesUntilBroken(BlockPos pos) {
        List<Integer> stages = new ArrayList<>();
        // The 200-tick cap lets a block that never breaks reach the "broken" assertion below as a
        // failure, not a hang.
        for (int tick = 0; tick < 200 && !world.level.m_8055_(pos).m_60795_(); tick++) {
            world.tick(1);
            int stage = world.level.getBreakProgress(pos);
            // A reading below zero or equal to the last kept stage is skipped, so the readings -1,
            // 1, 1, 3 give [1, 3].
            if (stage >= 0 && (stages.isEmpty() || stages.get(stages.size() - 1) != stage)) {
                stages.add(stage);
            }
        }
        assertTrue(world.level.m_8055_(pos).m_60795_(), "broken");
        // A stage of -1 after breaking means the crack display was removed along with the block.
        assertEquals(-1, world.level.getBreakProgress(pos), "crack cleared");
        return stages;
    }

    @Test
    void aDoorToItsTargetIsCrackedForSixTicksThenBrokenAndDropped() {
        DwellerEntity dweller = dwellerOutsideRoom(Blocks.OAK_DOOR, Blocks.OAK_DOOR);
        // Five entries are expected for the six ticks the message counts, because
        // stagesUntilBroken keeps only changes and nonnegative readings.
        assertEquals(List.of(1, 3, 5, 6, 8), stagesUntilBroken(LOWER), "stages of the six cracking ticks");
        assertEquals(List.of(Blocks.OAK_DOOR), world.level.getDrops());
        // The x threshold 6.0 is the first interior column of the room, so crossing it means
        // passing the doorway.
        assertTrue(world.tickUntil(200, () -> dweller.m_20185_() > 6.0D), "went in through the doorway");
        // The second door drop appears only after the dweller reaches the doorway, which is why
        // this check follows the walk in.
        assertEquals(List.of(Blocks.OAK_DOOR, Blocks.OAK_DOOR), world.level.getDrops(), "both halves dropped");
    }

    @Test
    void panesBreakWithoutADropAndOneWalkedIntoWhileChasingBreaksAtOnce() {
        DwellerEntity dweller = dwellerOutsideRoom(Blocks.f_50185_, Blocks.WHITE_STAINED_GLASS_PANE);
        assertEquals(List.of(1, 3, 5, 6, 8), stagesUntilBroken(LOWER));
        // The goal now waits out its cooldown; the chase walks the dweller into the upper pane.
        assertEquals(List.of(), stagesUntilBroken(UPPER), "the stained pane was never cracked");
        assertTrue(world.tickUntil(200, () -> dweller.m_20185_() > 6.0D), "went in through the doorway");
        assertEquals(List.of(), world.level.getDrops(), "panes drop nothing");
    }

    @Test
    void aPaneInThePathOfAPounceBreaksAtOnce() {
        world = TestWorld.boot(dir);
        // Above the pounce's aim line, beyond the goal's 1.8-block look-ahead, over the player's head.
        BlockPos pane = new BlockPos(3, 66, 0);
        world.level.m_46597_(pane, Blocks.f_50185_.m_49966_());
        world.join("Alex", 4.0, 0.5);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        assertTrue(world.tickUntil(100, dweller::isJumpAttackInProgress), "pounced");
        assertEquals(List.of(), stagesUntilBroken(pane), "never cracked");
        // stagesUntilBroken returns on the tick the pane disappears, so this shows the pounce was
        // still running then.
        assertTrue(dweller.isJumpAttackInProgress(), "broken during the pounce");
        assertEquals(List.of(), world.level.getDrops());
    }

    @Test
    void onlyAnAggressiveDwellerBreaksWhatItTouchesAndOnlyDoorsAndPanes() {
        world = TestWorld.boot(dir);
        // The player is far west, so the chaser's pull toward it comes from the side away from the
        // panes at x 1.
        world.join("Alex", -20.5, 0.5);
        BlockPos chaserPane = new BlockPos(1, 64, 0);
        BlockPos glass = new BlockPos(1, 65, 0);
        // The stare dweller's pane sits beside it ten blocks south, with the same offset the
        // chaser's pane has.
        BlockPos starerPane = new BlockPos(1, 64, 10);
        world.level.m_46597_(chaserPane, Blocks.WHITE_STAINED_GLASS_PANE.m_49966_());
        world.level.m_46597_(glass, Blocks.GLASS.m_49966_());
        world.level.m_46597_(starerPane, Blocks.f_50185_.m_49966_());
        world.dweller(DwellerEntity.BehaviorType.STALK_CHASE, 0.5, 64, 0.5);
        world.dweller(DwellerEntity.BehaviorType.STARE, 0.5, 64, 10.5);
        // One tick is enough for the chaser's touching pane, with no cracking first.
        world.tick(1);
        assertTrue(world.level.m_8055_(chaserPane).m_60795_(), "the chaser broke the pane it touches at once");
        // Twenty more ticks give both dwellers time to act; the glass block and the stare
        // dweller's pane must both remain.
        world.tick(20);
        assertEquals(Blocks.GLASS, world.level.m_8055_(glass).m_60734_(), "a glass block is no obstacle to break");
        assertEquals(Blocks.f_50185_, world.level.m_8055_(starerPane).m_60734_(), "a stare dweller breaks nothing");
    }
}
