/*
 * Makes the dweller stop and break a block that stands between it and its player target. m_8036_
 * counts down a short cooldown, checks the dweller's mode and target, and scans ahead for an
 * obstacle. The position it finds is kept in targetPos, which every other method reads. m_8037_
 * holds the dweller in place, sends a rising crack stage each tick and breaks the block once
 * breakTicks reaches BREAK_TICKS. m_8041_ resets that state and arms the cooldown, so the scan
 * does not run again on the very next check.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DwellerBreakObstacleGoal extends Goal {
    /**
     * Number of crack ticks before removal; it is also the divisor for the crack stage.
     */
    private static final int BREAK_TICKS = 6;
    /**
     * Counted down only inside m_8036_, so it measures calls to that check rather than game ticks.
     */
    private static final int COOLDOWN_TICKS = 4;
    /**
     * The scan samples at 0.45, 0.9, 1.35 and 1.8 blocks ahead; the next step, 2.25, passes 2.2,
     * so there are four samples.
     */
    private static final double BREAK_SCAN_DISTANCE = 2.2D;
    private static final double BREAK_SCAN_STEP = 0.45D;

    private final DwellerEntity dweller;
    private BlockPos targetPos;
    private int breakTicks;
    private int cooldownTicks;

    public DwellerBreakObstacleGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Scans once to find the breakable block toward the target and seeds targetPos.
     * m_8045_ returns false when the block is gone or the player is no longer a valid
     * target, ending the goal cleanly.
     *
     * The block is only broken after BREAK_TICKS ticks of cracking.
     */
    @Override
    public boolean m_8036_() {
        // The cooldown drains only while this check keeps being polled.
        if (this.cooldownTicks > 0) {
            this.cooldownTicks--;
            return false;
        }
        if (this.dweller.m_9236_().f_46443_
                || !this.dweller.isAggressiveBehavior()
                || this.dweller.isFleeing()) {
            return false;
        }

        LivingEntity target = this.dweller.m_5448_();
        // Only player targets count; any other living target leaves the goal idle.
        if (!(target instanceof Player player) || !this.dweller.isValidPlayerTarget(player)) {
            return false;
        }

        // Null means nothing breakable was found in the scanned columns, so the goal does not
        // start.
        this.targetPos = this.findBreakableObstacle(player);
        return this.targetPos != null;
    }

    @Override
    public boolean m_8045_() {
        // Ends after the sixth crack tick, or as soon as the block at targetPos stops qualifying,
        // for example when something else removed it.
        return this.targetPos != null
                && this.breakTicks < BREAK_TICKS
                && !this.dweller.isFleeing()
                && this.dweller.m_5448_() instanceof Player player
                && this.dweller.isValidPlayerTarget(player)
                && isBreakableObstacle(this.dweller.m_9236_().m_8055_(this.targetPos));
    }

    @Override
    public void m_8056_() {
        this.breakTicks = 0;
        this.dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        if (this.targetPos != null) {
            this.dweller.m_9236_().m_6801_(this.dweller.m_19879_(), this.targetPos, -1);
        }
        this.targetPos = null;
        this.breakTicks = 0;
        // Armed on every stop, whether the block broke or the goal was cut short, so m_8036_
        // refuses the next four checks.
        this.cooldownTicks = COOLDOWN_TICKS;
    }

    /**
     * Called every game tick the goal is active.
     * Each tick, m_6801_ is called with the current stage (0–9),
     * which renders a block-cracking animation over the target block.
     * Passing -1 (in m_8041_()) clears the animation for all observers.
     */
    @Override
    public void m_8037_() {
        LivingEntity target = this.dweller.m_5448_();
        if (this.targetPos == null || target == null) {
            return;
        }

        this.dweller.m_21573_().m_26573_();
        // Zeroes the two horizontal components and keeps the current vertical one, so the dweller
        // can still fall but does not slide while cracking.
        this.dweller.m_20334_(0.0D, this.dweller.m_20184_().f_82480_, 0.0D);
        this.dweller.lookAtCombatTarget(target);
        // Aims at the block's centre (+0.5 on x and z) on the horizontal plane only.
        this.dweller.faceHorizontalDirection(new Vec3(
                this.targetPos.m_123341_() + 0.5D - this.dweller.m_20185_(),
                0.0D,
                this.targetPos.m_123343_() + 0.5D - this.dweller.m_20189_()
        ), 35.0F);

        this.breakTicks++;

        // Stage = breakTicks / 6 * 10, truncated and capped at 9. Ticks 1 to 6 give 1, 3, 5, 6, 8
        // and then 10, which the cap lowers to 9.
        int progress = Math.min(9,
                (int)(this.breakTicks / (double) BREAK_TICKS * 10.0D));
        this.dweller.m_9236_().m_6801_(this.dweller.m_19879_(), this.targetPos, progress);

        // Once the block breaks, m_8045_ fails because breakTicks is no longer below BREAK_TICKS.
        if (this.breakTicks >= BREAK_TICKS) {
            this.breakObstacle(this.targetPos);
        }
    }

    private BlockPos findBreakableObstacle(Player target) {
        // Flat vector toward the player. When both stand on the same x/z, the flattened m_20154_
        // vector is used instead. If that is also near zero, there is no direction and null is
        // returned.
        Vec3 direction = new Vec3(
                target.m_20185_() - this.dweller.m_20185_(),
                0.0D,
                target.m_20189_() - this.dweller.m_20189_()
        );
        if (direction.m_82556_() < 0.0001D) {
            Vec3 look = this.dweller.m_20154_();
            direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        }
        if (direction.m_82556_() < 0.0001D) {
            return null;
        }

        Vec3 normalized = direction.m_82541_();
        // Column height from m_20206_, floored at 1. Offsets 0.35, 1.2 and 2.05 are tried while
        // they stay at or below maxHeight + 0.25: a height of 1.9 gives three levels, a height of
        // 1.0 gives two.
        double maxHeight = Math.max(1.0D, this.dweller.m_20206_());
        for (double distance = BREAK_SCAN_STEP; distance <= BREAK_SCAN_DISTANCE; distance += BREAK_SCAN_STEP) {
            double x = this.dweller.m_20185_() + normalized.f_82479_ * distance;
            double z = this.dweller.m_20189_() + normalized.f_82481_ * distance;
            for (double yOffset = 0.35D; yOffset <= maxHeight + 0.25D; yOffset += 0.85D) {
                // The closest distance wins, and within it the lowest level, because the search
                // returns on the first match.
                BlockPos pos = BlockPos.m_274561_(x, this.dweller.m_20186_() + yOffset, z);
                if (isBreakableObstacle(this.dweller.m_9236_().m_8055_(pos))) {
                    return pos;
                }
            }
        }
        return null;
    }

    private void breakObstacle(BlockPos pos) {
        Level level = this.dweller.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Rechecked because the block may have changed since the scan.
        if (!isBreakableObstacle(state)) {
            return;
        }

        // Progress -1 clears the crack overlay before the block disappears
        level.m_6801_(this.dweller.m_19879_(), pos, -1);
        // The second arg controls whether the block drops loot (true = drops, false = silent)
        level.m_46953_(pos, shouldDrop(state), this.dweller);
    }

    public static boolean shouldDrop(BlockState state) {
        // Only states in the f_13103_ tag drop; panes and f_50185_ are removed without drops.
        return state.m_204336_(BlockTags.f_13103_);
    }

    public static boolean isBreakableObstacle(BlockState state) {
        // A state for which m_60795_ is true is rejected before the tag and type checks.
        if (state.m_60795_()) {
            return false;
        }
        Block block = state.m_60734_();
        return state.m_204336_(BlockTags.f_13103_)
                || block instanceof StainedGlassPaneBlock
                || state.m_60713_(Blocks.f_50185_);
    }
}
