/*
 * Lets the dweller scale a wall beside it while it chases a live target, and hop over when the
 * wall runs out. findClimbDirection picks the horizontal side with the most solid blocks up to the
 * dweller's height. m_8036_ needs such a side plus a target over a block higher, a horizontal
 * collision, or finished navigation. Vertical progress each tick feeds stuckTicks, and the side is
 * rescanned every four ticks; a rescan that finds no wall switches to a short vault. Stopping
 * after a stall blocks restarts for 60 ticks.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class DwellerClimbGoal extends Goal {
    /*
     * Climbs vertical walls: pushes horizontally toward the wall every tick
     * while raising vertical speed, and vaults over the top once the wall ends.
     */

    private static final int STUCK_THRESHOLD_TICKS = 8;
    /**
     * Set in m_8041_ and compared with f_19797_ in m_8036_, so a failed climb waits 60 ticks
     * before retrying.
     */
    private static final int FAILURE_SUPPRESS_TICKS = 60;
    /**
     * directionRefreshTicks starts at 0, so the first tick rescans at once.
     */
    private static final int DIRECTION_REFRESH_TICKS = 4;
    /**
     * A side needs two or more blocks with non-empty collision shapes, so a one-block step never
     * qualifies.
     */
    private static final int MIN_CLIMB_WALL_BLOCKS = 2;
    /**
     * A rise of less than 0.05 in one tick counts as a stalled tick.
     */
    private static final double VERTICAL_PROGRESS_THRESHOLD = 0.05D;
    private static final double CLIMB_ACCELERATION = 0.06D;
    private static final double MAX_CLIMB_SPEED = 0.16D;
    private static final double WALL_HUG_PUSH = 0.06D;
    private static final float WALL_FACING_TURN_DEGREES = 25.0F;

    private final DwellerEntity dweller;
    private double lastY;
    private int stuckTicks;
    private int suppressUntilTick;
    private int directionRefreshTicks;
    private Direction climbDirection;
    private boolean vaulting;
    private int vaultTicks;

    public DwellerClimbGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (this.dweller.f_19797_ < this.suppressUntilTick) {
            return false;
        }
        LivingEntity target = this.dweller.m_5448_();
        if (target == null || !target.m_6084_() || !this.dweller.isAggressiveBehavior()) {
            return false;
        }
        Direction dir = this.findClimbDirection();
        if (dir == null) {
            return false;
        }
        boolean higher = target.m_20186_() > this.dweller.m_20186_() + 1.0D;
        boolean hittingWall = this.dweller.f_19862_;
        boolean noPath = this.dweller.m_21573_().m_26571_();
        // Once a wall side exists, any one of these is enough; a target more than one block above
        // starts the climb even without a collision.
        return higher || hittingWall || noPath;
    }

    @Override
    public boolean m_8045_() {
        if (this.stuckTicks >= STUCK_THRESHOLD_TICKS) {
            return false;
        }
        LivingEntity target = this.dweller.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        // A vault lasts at most ten ticks, and stuckTicks is not updated while it runs.
        if (this.vaulting) {
            return this.vaultTicks < 10;
        }
        return this.climbDirection != null;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.stuckTicks = 0;
        this.directionRefreshTicks = 0;
        this.vaulting = false;
        this.vaultTicks = 0;
        this.lastY = this.dweller.m_20186_();
        this.climbDirection = this.findClimbDirection();
    }

    @Override
    public void m_8041_() {
        // Only a stall outside a vault triggers the suppression; losing the target or finishing a
        // vault does not.
        if (this.stuckTicks >= STUCK_THRESHOLD_TICKS && !this.vaulting) {
            this.suppressUntilTick = this.dweller.f_19797_ + FAILURE_SUPPRESS_TICKS;
        }
        this.stuckTicks = 0;
        this.climbDirection = null;
        this.vaulting = false;
    }

    @Override
    public void m_8037_() {
        this.dweller.f_19789_ = 0.0F;

        if (this.vaulting) {
            this.vaultTicks++;
            if (this.climbDirection != null) {
                // During the vault the dweller moves 0.25 along the chosen side and 0.2 upward
                // each tick.
                double speed = 0.25D;
                this.dweller.m_20334_(
                        this.climbDirection.m_122429_() * speed,
                        0.2D,
                        this.climbDirection.m_122431_() * speed);
            }
            return;
        }

        // Compared with the previous tick's Y, so eight stalled ticks in a row make m_8045_ fail.
        if (this.dweller.m_20186_() - this.lastY < VERTICAL_PROGRESS_THRESHOLD) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        this.lastY = this.dweller.m_20186_();

        // Pre-decrement: since m_8056_ sets this to 0, the first tick rescans immediately.
        if (--this.directionRefreshTicks <= 0) {
            Direction freshDirection = this.findClimbDirection();
            if (freshDirection != null) {
                this.climbDirection = freshDirection;
            } else if (this.climbDirection != null && this.dweller.m_20186_() > this.lastY - 0.5D) {
                this.vaulting = true;
                this.vaultTicks = 0;
                return;
            }
            // Reset only when no vault started, which keeps the four-tick rescan rhythm.
            this.directionRefreshTicks = DIRECTION_REFRESH_TICKS;
        }

        // Adds 0.06 to the current upward motion (negative motion counts as 0) and caps at 0.16;
        // starting from rest, the first value is 0.06.
        double climbSpeed = Math.min(Math.max(0.0D, this.dweller.m_20184_().f_82480_) + CLIMB_ACCELERATION, MAX_CLIMB_SPEED);
        if (this.climbDirection != null) {
            Vec3 toWall = new Vec3(this.climbDirection.m_122429_(), 0.0D, this.climbDirection.m_122431_());
            this.dweller.faceHorizontalDirection(toWall, WALL_FACING_TURN_DEGREES);
            // A small 0.06 push toward the wall keeps the body pressed against it while rising.
            double pushX = this.climbDirection.m_122429_() * WALL_HUG_PUSH;
            double pushZ = this.climbDirection.m_122431_() * WALL_HUG_PUSH;
            this.dweller.m_20334_(pushX, climbSpeed, pushZ);
        } else {
            // Without a side, the horizontal motion is kept and only the vertical speed is
            // replaced.
            Vec3 motion = this.dweller.m_20184_();
            this.dweller.m_20334_(motion.f_82479_, climbSpeed, motion.f_82481_);
        }
    }

    private Direction findClimbDirection() {
        // Checks the blocks beside the feet block, up to ceil(m_20206_) of them with at least 1; a
        // height of 1.9 checks two.
        int maxHeight = Math.max(1, (int) Math.ceil(this.dweller.m_20206_()));
        BlockPos base = this.dweller.m_20183_();
        Direction bestDirection = null;
        int bestScore = 0;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int score = 0;
            for (int y = 0; y < maxHeight; y++) {
                BlockPos check = base.m_121945_(direction).m_6630_(y);
                // A block counts when m_83281_ is false for its collision shape.
                if (!this.dweller.m_9236_().m_8055_(check)
                        .m_60812_(this.dweller.m_9236_(), check)
                        .m_83281_()) {
                    score++;
                }
            }
            // Strict greater-than keeps the earlier side in Direction.Plane.HORIZONTAL order when
            // scores tie.
            if (score > bestScore) {
                bestScore = score;
                bestDirection = direction;
            }
        }

        return bestScore >= MIN_CLIMB_WALL_BLOCKS ? bestDirection : null;
    }
}
