/*
 * Drives a PEEK-mode dweller to watch the nearest valid player within 48 blocks from behind cover,
 * then stand still. Spots are found by scanning block columns around the player for cover blocks.
 * The cells behind each cover block are tested for alignment, footing, distance and ray clips from
 * the player's eye, and the lowest-scoring cell is kept. The tick switches between POSITIONING and
 * WATCHING, and both states share stateTicks, targetPos and spottedTicks. If the player meets the
 * dweller's eyes for five ticks in a row, it plays a sound and is discarded.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DwellerPeekGoal extends Goal {
    private enum State {
        POSITIONING,
        WATCHING
    }

    /**
     * seekPosition tries STRICT twice, the second time over a wider range, before falling back to
     * PARTIAL; the current-spot check accepts STRICT only.
     */
    private enum SearchTier {
        STRICT,
        PARTIAL,
    }

    /**
     * The distance-band limits are compared squared, so TOO_CLOSE 8 is tested as 64 and
     * IDEAL_DIST_MAX 28 as 784.
     */
    private static final double DETECTION_RANGE = 48.0;
    private static final double IDEAL_DIST_MIN = 12.0;
    private static final double IDEAL_DIST_MAX = 28.0;
    private static final double REPOSITION_DIST_MAX = 56.0;
    private static final double TOO_CLOSE = 8.0;
    private static final double APPROACH_SPEED = 1.0;
    /**
     * Squared, so arrival allows about 0.95 blocks of horizontal offset from the cell centre.
     */
    private static final double ARRIVAL_REACH_SQR = 0.9;
    private static final double MIN_SHADOW_ALIGNMENT = 0.92;
    /**
     * Looser than MIN_SHADOW_ALIGNMENT, so a spot the search accepted at 0.92 still holds while
     * the player shifts a little.
     */
    private static final double CURRENT_SPOT_MIN_SHADOW_ALIGNMENT = 0.88;
    private static final double BODY_SAMPLE_SIDE_OFFSET = 0.32;
    private static final int WATCH_MIN_TICKS = 200;
    private static final int WATCH_MAX_TICKS = 500;
    private static final int POSITIONING_TIMEOUT_TICKS = 200;
    private static final int SEEK_RETRY_DELAY_TICKS = 20;
    private static final int COVER_SCAN_HEIGHT = 4;
    private static final int EYE_CONTACT_REACTION_TICKS = 5;
    /**
     * Every cell within two blocks of the centre except the centre itself, outer ring first. The
     * set is symmetric, so isCurrentPositionGoodWatchSpot negates it to find cover around a stand
     * spot.
     */
    private static final int[][] COVER_STAND_OFFSETS = new int[][]{ { -2, -2 }, { -2, -1 }, { -2, 0 }, { -2, 1 }, { -2, 2 }, { -1, -2 }, { -1, 2 }, { 0, -2 }, { 0, 2 }, { 1, -2 }, { 1, 2 }, { 2, -2 }, { 2, -1 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, -1 }, { 0, 1 }, { 1, -1 }, { 1, 0 }, { 1, 1 } };
    private final DwellerEntity dweller;
    private Player targetPlayer;
    private State state = State.POSITIONING;
    /**
     * While positioning, the spot being walked to, with null meaning none is known; while
     * watching, the block the dweller arrived in.
     */
    private BlockPos targetPos;
    private int stateTicks;
    /**
     * Random watch length in ticks, compared against stateTicks.
     */
    private int watchUntilTicks;
    /**
     * Ticks left before another search after one found nothing.
     */
    private int seekRetryDelay;
    /**
     * Consecutive ticks of eye contact; any tick without contact resets it.
     */
    private int spottedTicks;

    public DwellerPeekGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Besides testing, this stores the nearest valid player in targetPlayer, which every later
        // tick and search reads.
        if (this.dweller.getBehaviorType() != DwellerEntity.BehaviorType.PEEK) {
            return false;
        } else if (this.dweller.isFleeing()) {
            return false;
        } else {
            this.targetPlayer = this.dweller.findNearestValidPlayer(DETECTION_RANGE);
            return this.dweller.isValidPlayerTarget(this.targetPlayer);
        }
    }

    @Override
    public boolean m_8045_() {
        // Keeps the player chosen at the start and never looks for a new one, so losing that
        // player ends the goal.
        return this.dweller.getBehaviorType() == DwellerEntity.BehaviorType.PEEK
                && this.dweller.isValidPlayerTarget(this.targetPlayer)
                && !this.dweller.isFleeing();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.state = State.POSITIONING;
        this.targetPos = null;
        this.stateTicks = 0;
        this.seekRetryDelay = 0;
        this.spottedTicks = 0;
        this.dweller.setPeekWatching(false);
        // Searches at once. If nothing is found, targetPos stays null and tickPositioning retries
        // with its delay.
        this.seekPosition(IDEAL_DIST_MIN, IDEAL_DIST_MAX);
    }

    @Override
    public void m_8041_() {
        this.targetPlayer = null;
        this.targetPos = null;
        this.spottedTicks = 0;
        this.dweller.setPeekWatching(false);
        this.dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // Guards ticks that run before a player has been stored.
        if (this.targetPlayer == null) {
            return;
        }

        // One counter serves both the positioning timeout and the watch length. Every state change
        // resets it, and so does each spot found while positioning.
        this.stateTicks++;
        this.dweller.lookAtCombatTarget(this.targetPlayer);
        // Eye contact is checked in both states, before any movement, so being seen outranks
        // repositioning.
        if (this.dweller.isPlayerStaringAtEyes(this.targetPlayer)) {
            this.spottedTicks++;
            if (this.spottedTicks >= EYE_CONTACT_REACTION_TICKS) {
                this.onSpotted();
                return;
            }
        } else {
            this.spottedTicks = 0;
        }

        // A player closing inside 8 blocks forces a search that starts at 28 blocks, pushing the
        // dweller well back.
        if (this.state == State.WATCHING
                && this.dweller.m_20280_(this.targetPlayer) < TOO_CLOSE * TOO_CLOSE) {
            this.transitionToPositioning(IDEAL_DIST_MAX, REPOSITION_DIST_MAX);
            return;
        } else if (this.state == State.WATCHING && !this.isCurrentPositionGoodWatchSpot()) {
            this.transitionToPositioning(IDEAL_DIST_MIN, REPOSITION_DIST_MAX);
            return;
        } else {
            switch (this.state) {
                case POSITIONING -> this.tickPositioning();
                case WATCHING -> this.tickWatching();
            }
        }
    }

    private void tickPositioning() {
        this.dweller.setPeekWatching(false);
        // Already standing somewhere good skips walking entirely.
        if (this.isCurrentPositionGoodWatchSpot()) {
            this.arriveAtWatchPos();
            return;
        }

        if (this.targetPos == null) {
            if (this.seekRetryDelay > 0) {
                this.seekRetryDelay--;
                return;
            }

            this.seekPosition(IDEAL_DIST_MIN, IDEAL_DIST_MAX);
            if (this.targetPos == null) {
                // Waits 20 ticks before the next full scan, because each scan clips many rays.
                this.seekRetryDelay = SEEK_RETRY_DELAY_TICKS;
            } else {
                // The walk to a newly found spot gets the whole positioning timeout.
                this.stateTicks = 0;
            }
        } else {
            // A new path is only requested while the m_26571_ check holds. If the request fails,
            // targetPos is cleared so the next tick searches again.
            if (this.dweller.m_21573_().m_26571_()) {
                boolean pathSet = this.dweller.m_21573_().m_26519_(this.targetPos.m_123341_() + 0.5,
                        this.targetPos.m_123342_(),
                        this.targetPos.m_123343_() + 0.5,
                        APPROACH_SPEED);
                if (!pathSet) {
                    this.targetPos = null;
                    return;
                }
            }

            if (this.hasReachedTargetPos()) {
                this.arriveAtWatchPos();
            } else if (this.stateTicks >= POSITIONING_TIMEOUT_TICKS) {
                this.targetPos = null;
                this.stateTicks = 0;
            }
        }
    }

    private void arriveAtWatchPos() {
        this.state = State.WATCHING;
        this.stateTicks = 0;
        this.spottedTicks = 0;
        // The random term is drawn with the 300-tick spread, added to the 200-tick minimum.
        this.watchUntilTicks = WATCH_MIN_TICKS + this.dweller.m_217043_().m_188503_(WATCH_MAX_TICKS - WATCH_MIN_TICKS);
        // The dweller's actual block replaces the planned spot, since arrival allows a near miss.
        this.targetPos = this.dweller.m_20183_();
        this.dweller.setPeekWatching(true);
        this.dweller.m_21573_().m_26573_();
    }

    private void tickWatching() {
        // Stopped every tick so nothing else moves the dweller while it watches.
        this.dweller.m_21573_().m_26573_();
        if (this.stateTicks >= this.watchUntilTicks) {
            this.transitionToPositioning(IDEAL_DIST_MIN, IDEAL_DIST_MAX);
        }
    }

    private void onSpotted() {
        this.dweller.m_5496_(SoundRegistry.SPOTTED.get(), 1.0F, 1.0F);
        this.dweller.setPeekWatching(false);
        this.dweller.m_21573_().m_26573_();
        // The reason string records whether the dweller was positioning or watching when it was
        // seen.
        this.dweller.discardWithReason("peek_spotted",
                "state=" + this.state.name().toLowerCase(Locale.ROOT));
    }

    private void transitionToPositioning(double minDist, double maxDist) {
        this.state = State.POSITIONING;
        this.stateTicks = 0;
        this.spottedTicks = 0;
        this.dweller.setPeekWatching(false);
        this.seekPosition(minDist, maxDist);
    }

    private void seekPosition(double minDist, double maxDist) {
        // Fallback order: STRICT in the given band, then STRICT with the outer limit times 1.6 (28
        // becomes 44.8), then PARTIAL in the given band. The first success wins.
        if (this.searchAndAssign(minDist, maxDist, SearchTier.STRICT)) return;

        if (this.searchAndAssign(minDist, maxDist * 1.6, SearchTier.STRICT)) return;

        if (this.searchAndAssign(minDist, maxDist, SearchTier.PARTIAL)) return;

        this.targetPos = null;
    }

    private boolean searchAndAssign(double minDist, double maxDist, SearchTier tier) {
        Vec3 playerPos = this.targetPlayer.m_20182_();
        Vec3 playerEye = this.targetPlayer.m_146892_();
        Level level = this.dweller.m_9236_();
        BlockPos playerBlock = this.targetPlayer.m_20183_();
        // The square scanned around the player must hold every column of the band plus a two-cell
        // margin for stand offsets; maxDist 28 gives 30, a 61 by 61 square.
        int horizontalRange = (int) Math.ceil(maxDist) + 2;
        // Layers run from four below to four above the dweller, clamped inside level bounds so the
        // checks on neighbouring cells stay in range.
        int minY = Math.max(level.m_141937_() + 1, this.dweller.m_20183_().m_123342_() - COVER_SCAN_HEIGHT);
        int maxY = Math.min(level.m_151558_() - 2, this.dweller.m_20183_().m_123342_() + COVER_SCAN_HEIGHT);
        double minDistSqr = minDist * minDist;
        double maxDistSqr = maxDist * maxDist;
        BlockPos bestPos = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos coverPos = new BlockPos.MutableBlockPos();

        for (int x = playerBlock.m_123341_() - horizontalRange; x <= playerBlock.m_123341_()
                + horizontalRange; x++) {
            for (int z = playerBlock.m_123343_() - horizontalRange; z <= playerBlock.m_123343_()
                    + horizontalRange; z++) {
                // Columns whose centre falls outside the band are skipped before any block is
                // read.
                double coverDistSqr = horizontalDistanceSqr(x + 0.5, z + 0.5, playerPos);
                if (coverDistSqr < minDistSqr || coverDistSqr > maxDistSqr) {
                    continue;
                }

                for (int y = minY; y <= maxY; y++) {
                    coverPos.m_122178_(x, y, z);
                    if (!isCoverBlock(level, coverPos))
                        continue;

                    for (int[] offset : COVER_STAND_OFFSETS) {
                        BlockPos stand = coverPos.m_7918_(offset[0], 0, offset[1]);
                        double shadowAlignment = getCoverShadowAlignment(coverPos, stand, playerPos);
                        // Cheap checks run first. The ray clips in isSearchTierPosition come last
                        // because each call casts six of them.
                        if (shadowAlignment < MIN_SHADOW_ALIGNMENT ||
                                !isStandable(level, stand) ||
                                !this.isWithinHorizontalDistance(stand, playerPos, minDistSqr, maxDistSqr) ||
                                !isCoverBetweenPlayerAndStand(coverPos, stand, playerPos) ||
                                !this.isSearchTierPosition(level, stand, playerEye, tier)) {
                            continue;
                        }

                        double score = this.scoreCoverPosition(stand, coverPos, playerPos, shadowAlignment);
                        // Lower scores win, and ties keep the first candidate found.
                        if (score < bestScore) {
                            bestScore = score;
                            bestPos = stand.m_7949_();
                        }
                    }
                }
            }
        }

        if (bestPos != null) {
            this.targetPos = bestPos;
            return true;
        } else {
            return false;
        }
    }

    private boolean hasReachedTargetPos() {
        if (this.targetPos == null) {
            return false;
        } else if (this.dweller.m_20183_().equals(this.targetPos)) {
            return true;
        } else {
            double dx = this.targetPos.m_123341_() + 0.5 - this.dweller.m_20185_();
            double dz = this.targetPos.m_123343_() + 0.5 - this.dweller.m_20189_();
            // For example, being 0.6 blocks off in x and z gives 0.72, which is within 0.9. The
            // feet must also be within one block of the target's y.
            return dx * dx + dz * dz <= ARRIVAL_REACH_SQR &&
                    Math.abs(this.dweller.m_20186_() - this.targetPos.m_123342_()) <= 1.0;
        }
    }

    private boolean isCurrentPositionGoodWatchSpot() {
        Level level = this.dweller.m_9236_();
        BlockPos stand = this.dweller.m_20183_();
        Vec3 playerPos = this.targetPlayer.m_20182_();
        double distanceSqr = horizontalDistanceSqr(stand.m_123341_() + 0.5,
                stand.m_123343_() + 0.5,
                playerPos);
        // Wider than the search band, with 8 to 56 blocks accepted, so a watch spot is not given
        // up at the first small drift.
        if (distanceSqr < TOO_CLOSE * TOO_CLOSE || distanceSqr > REPOSITION_DIST_MAX * REPOSITION_DIST_MAX) {
            return false;
        } else if (!isStandable(level, stand)) {
            return false;
        } else if (!this.isSearchTierPosition(level, stand, this.targetPlayer.m_146892_(), SearchTier.STRICT)) {
            return false;
        } else {
            for (int[] offset : COVER_STAND_OFFSETS) {
                // The offsets are relative to the cover; negating them turns a stand position into
                // the cover cells that could shelter it.
                BlockPos cover = stand.m_7918_(-offset[0], 0, -offset[1]);
                if (isCoverBlock(level, cover)
                        && getCoverShadowAlignment(cover, stand, playerPos) >= CURRENT_SPOT_MIN_SHADOW_ALIGNMENT) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean isSearchTierPosition(Level level, BlockPos stand, Vec3 playerEye,
            SearchTier tier) {
        // The ray targets are built from the centre of the stand cell at floor height, not from
        // the dweller's current position.
        Vec3 feet = new Vec3(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
        Vec3 toStand = feet.m_82546_(playerEye);
        Vec3 horizontal = new Vec3(toStand.f_82479_, 0.0, toStand.f_82481_);
        // When the stand is almost straight below or above the eye, no sideways direction can be
        // normalised, so the spot is rejected.
        if (horizontal.m_82556_() < 0.0001) {
            return false;
        } else {
            // A horizontal unit vector at right angles to the sight line, scaled to 0.32, samples
            // the body's left and right edges.
            Vec3 side = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_).m_82541_()
                    .m_82490_(BODY_SAMPLE_SIDE_OFFSET);
            Vec3 lower = feet.m_82520_(0.0, 0.55, 0.0);
            // Lower samples sit at 0.55 blocks; chest samples sit at 52% of the dweller's height
            // from m_20206_.
            Vec3 chest = feet.m_82520_(0.0, this.dweller.m_20206_() * 0.52, 0.0);
            boolean lowerCenterBlocked = isBlocked(level, playerEye, lower);
            boolean chestCenterBlocked = isBlocked(level, playerEye, chest);
            int lowerSideBlocked = blockedSamples(level, playerEye, lower.m_82549_(side), lower.m_82546_(side));
            int chestSideBlocked = blockedSamples(level, playerEye, chest.m_82549_(side), chest.m_82546_(side));
            return switch (tier) {
                // STRICT needs both centre rays blocked plus at least one side ray at each height.
                // PARTIAL only needs the lower centre blocked, plus either the chest centre or
                // both lower sides.
                case STRICT -> lowerCenterBlocked && chestCenterBlocked && lowerSideBlocked >= 1
                        && chestSideBlocked >= 1;
                case PARTIAL -> lowerCenterBlocked && (chestCenterBlocked || lowerSideBlocked >= 2);
            };
        }
    }

    private int blockedSamples(Level level, Vec3 from, Vec3 first, Vec3 second) {
        int blocked = 0;
        if (isBlocked(level, from, first)) {
            blocked++;
        }

        if (isBlocked(level, from, second)) {
            blocked++;
        }

        return blocked;
    }

    private boolean isBlocked(Level level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this.dweller));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    private static boolean isCoverBlock(Level level, BlockPos pos) {
        // A block is cover whenever the m_83281_ test fails on its m_60812_ shape. isStandable
        // needs that test to pass for the body cells.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private boolean isWithinHorizontalDistance(BlockPos pos, Vec3 playerPos, double minDistSqr, double maxDistSqr) {
        double distanceSqr = horizontalDistanceSqr(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5,
                playerPos);
        return distanceSqr >= minDistSqr && distanceSqr <= maxDistSqr;
    }

    private static double horizontalDistanceSqr(double x, double z, Vec3 playerPos) {
        double dx = x - playerPos.f_82479_;
        double dz = z - playerPos.f_82481_;
        return dx * dx + dz * dz;
    }

    private static boolean isCoverBetweenPlayerAndStand(BlockPos coverPos, BlockPos stand, Vec3 playerPos) {
        // Shares the threshold with the first check in searchAndAssign, so both demand 0.92.
        return getCoverShadowAlignment(coverPos, stand, playerPos) >= MIN_SHADOW_ALIGNMENT;
    }

    // 1.0 when the stand spot lies directly opposite the player behind the cover block
    private static double getCoverShadowAlignment(BlockPos coverPos, BlockPos stand, Vec3 playerPos) {
        Vec3 coverToPlayer = new Vec3(playerPos.f_82479_ - (coverPos.m_123341_() + 0.5),
                0.0,
                playerPos.f_82481_ - (coverPos.m_123343_() + 0.5));
        Vec3 coverToStand = new Vec3((stand.m_123341_() + 0.5) - (coverPos.m_123341_() + 0.5),
                0.0,
                (stand.m_123343_() + 0.5) - (coverPos.m_123343_() + 0.5));
        // A zero-length vector has no direction, so alignment falls to 0, which is below every
        // threshold.
        if (coverToPlayer.m_82556_() < 0.0001 || coverToStand.m_82556_() < 0.0001) {
            return 0.0;
        } else {
            Vec3 playerDir = coverToPlayer.m_82541_();
            Vec3 standDir = coverToStand.m_82541_();
            // With the player due east of the cover, a stand one cell west gives a dot of -1 and
            // so 1.0. A stand one cell south-west gives about 0.71 and is rejected.
            return -playerDir.m_82526_(standDir);
        }
    }

    private double scoreCoverPosition(BlockPos stand, BlockPos coverPos, Vec3 playerPos, double shadowAlignment) {
        // Terms, lowest best: distance from 20 blocks to the player, squared travel distance times
        // 0.015, lost alignment times 8, a bonus of up to 1.5 for cover depth, and random jitter
        // scaled by 1.5.
        double idealDistance = 20.0;
        double targetDistance = Math.sqrt(horizontalDistanceSqr(stand.m_123341_() + 0.5,
                stand.m_123343_() + 0.5,
                playerPos));
        double dx = stand.m_123341_() + 0.5 - this.dweller.m_20185_();
        double dy = stand.m_123342_() - this.dweller.m_20186_();
        double dz = stand.m_123343_() + 0.5 - this.dweller.m_20189_();
        double moveDistanceSqr = dx * dx + dy * dy + dz * dz;
        double coverDepth = Math.sqrt(horizontalDistanceSqr(stand.m_123341_() + 0.5,
                stand.m_123343_() + 0.5,
                new Vec3(coverPos.m_123341_() + 0.5, stand.m_123342_(),
                        coverPos.m_123343_() + 0.5)));
        // Example: a stand 20 blocks from the player, 10 blocks from the dweller, alignment 0.96
        // and 2 blocks behind cover scores 0 + 1.5 + 0.32 - 1.5 = 0.32, plus jitter.
        return Math.abs(targetDistance - idealDistance)
                + moveDistanceSqr * 0.015
                + (1.0 - shadowAlignment) * 8.0
                - Math.min(coverDepth, 2.0) * 0.75
                + this.dweller.m_217043_().m_188500_() * 1.5;
    }

    private static boolean isStandable(Level level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // The block below must pass the m_60783_ face test for its upper face.
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
            return false;
        } else {
            // The stand cell and the two cells above it must have empty shapes, giving three
            // blocks of headroom.
            for (int i = 0; i < 3; i++) {
                BlockPos check = pos.m_6630_(i);
                if (!level.m_8055_(check).m_60812_(level, check).m_83281_()) {
                    return false;
                }
            }

            return true;
        }
    }
}
