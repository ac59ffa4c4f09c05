/*
 * Places peek dwellers in a daytime flat world whose two stone walls east of the player serve as
 * cover, then checks that they settle out of sight and watch. A watching dweller is removed after
 * five ticks in a row of eye contact, moves to farther cover when the player comes within eight
 * blocks, and leaves after 200 ticks when only a creative player is near. lookAt turns the player
 * toward a point, peeking reads the animation controller's current name, and hiddenFromPlayer
 * casts a block ray from the player's eye to the dweller's body. The Stare tests reuse lookAt.
 */
package com.nordara.mod.entity.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;

import java.io.File;
import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Peek dwellers in a flat world with two walls, two blocks high, east of the player: a short one 16 blocks off, a long one 40. */
class DwellerPeekBehaviourTest {
    @TempDir
    File dir;
    TestWorld world;
    ServerPlayer player;

    @BeforeEach
    void setUp() {
        world = TestWorld.boot(dir);
        // A fixed time of day keeps runs repeatable, since setup sets the level's clock before any
        // dweller spawns.
        world.level.setDayTime(6000);
        // The short wall is one block thick at x 16, z -2..2, two blocks high.
        world.level.fill(16, 64, -2, 16, 65, 2, Blocks.STONE);
        world.level.fill(40, 64, -10, 40, 65, 10, Blocks.STONE);
        player = world.join("Steve", 0.5, 0.5);
        // Yaw 90 looks toward -x, away from both walls: the direction (-1, 0, 0) gives atan2(1, 0)
        // = 90 degrees in lookAt.
        player.setView(90, 0);
    }

    /** Turns the player's view to the point, yaw 0 looking toward +Z. */
    static void lookAt(Player player, Vec3 point) {
        Vec3 d = point.m_82546_(player.m_146892_());
        // The yaw is atan2 of -dx against dz, so a point straight ahead in +z gives 0 and one in
        // +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // The pitch is negative when the point is above the eye, as d.y > 0 flips the sign.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        player.setView(yaw, pitch);
    }

    static boolean peeking(DwellerEntity dweller, int frame) {
        var controller = dweller.getAnimatableInstanceCache().getManager().getAnimationControllers().get("controller");
        // The controller is processed at the given frame first, so its current animation reflects
        // that time before the name is read.
        controller.process(frame, name -> 20.0D);
        // String.valueOf turns a null name into "null", which fails the prefix check instead of
        // throwing.
        return String.valueOf(controller.getCurrentAnimationName()).startsWith("peeking");
    }

    boolean hiddenFromPlayer(DwellerEntity dweller) {
        // The ray aims one block above the dweller's feet; any block collider hit, not a miss,
        // counts as hidden.
        Vec3 body = dweller.m_20182_().m_82520_(0, 1.0, 0);
        return world.level.m_45547_(new ClipContext(player.m_146892_(), body, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, dweller)).m_6662_() != HitResult.Type.MISS;
    }

    DwellerEntity watchingBehindCover() {
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.PEEK, 10.5, 64, 10.5);
        // The one-element array lets the lambda advance the frame on each tick.
        int[] frame = {0};
        assertTrue(world.tickUntil(200, () -> peeking(dweller, frame[0]++)), "never settled to peek");
        return dweller;
    }

    @Test
    void walksBehindCoverWatchesAndIsGoneOnceLookedInTheEyes() throws Exception {
        DwellerEntity dweller = watchingBehindCover();
        double distance = Math.sqrt(dweller.m_20280_(player));
        // Between 12 and 28 blocks off puts it at the short wall at x 16 or within reach of it.
        assertTrue(distance >= 12 && distance <= 28, "distance " + distance);
        assertTrue(hiddenFromPlayer(dweller));
        world.tick(40);
        assertTrue(peeking(dweller, 1000) && !dweller.m_213877_(), "keeps watching while unseen");

        lookAt(player, dweller.m_146892_());
        world.tick(4);
        // Four ticks of eye contact are not enough; the fifth removes it.
        assertFalse(dweller.m_213877_());
        world.tick(1);
        assertTrue(dweller.m_213877_());
        assertTrue(player.heardSounds().stream().anyMatch(s -> s.sound() == SoundRegistry.SPOTTED.get()));
        String log = Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
        assertTrue(log.contains("decision=REMOVED reason=peek_spotted behavior=peek state=watching"), log);
    }

    @Test
    void eyeContactMustLastFiveTicksInARow() {
        DwellerEntity dweller = watchingBehindCover();
        for (int round = 0; round < 3; round++) {
            lookAt(player, dweller.m_146892_());
            world.tick(4);
            // Looking away for one tick after every four resets the count, so five in a row is
            // never reached.
            player.setView(90, 0);
            world.tick(1);
        }
        assertFalse(dweller.m_213877_());
        assertTrue(player.heardSounds().stream().noneMatch(s -> s.sound() == SoundRegistry.SPOTTED.get()));
    }

    @Test
    void aPlayerWithinEightBlocksMakesItMoveOffToFartherCover() {
        DwellerEntity dweller = watchingBehindCover();
        // Six blocks west of the dweller is inside the eight-block threshold.
        player.m_6021_(dweller.m_20185_() - 6, 64, dweller.m_20189_());
        assertTrue(world.tickUntil(400, () -> dweller.m_20280_(player) > 28 * 28 && peeking(dweller, 0)),
                "still at " + dweller.m_20182_());
        // Past x 40 means it is at the long wall, and the ray check confirms the wall hides it.
        assertTrue(dweller.m_20185_() > 40 && hiddenFromPlayer(dweller), "at " + dweller.m_20182_());
    }

    @Test
    void withOnlyACreativePlayerNearItIsGoneAfterTenSeconds() throws Exception {
        player.m_143403_(GameType.CREATIVE);
        DwellerEntity dweller = world.dweller(DwellerEntity.BehaviorType.PEEK, 10.5, 64, 10.5);
        // 199 ticks pass with it present and the 200th removes it, which is ten seconds at 20
        // ticks per second.
        world.tick(199);
        assertFalse(dweller.m_213877_());
        world.tick(1);
        assertTrue(dweller.m_213877_());
        String log = Files.readString(new File(dir, "logs/nordara-spawn-debug.log").toPath());
        assertTrue(log.contains("reason=passive_no_contact behavior=peek"), log);
    }
}
