/*
 * Drives a Dweller in STALK_CHASE behavior toward one player using pathing, melee hits and a
 * pounce that is preceded by a windup. Each call of m_8037_ tries, in priority order: a running
 * pounce windup, an in-progress jump attack, melee reach, a one-time opening pounce, a pounce at
 * the last-seen position, and pathing with a forced-crawl retry. If no path works it then tries a
 * pathless pounce and finally moves straight at the player. All three pounce triggers go through
 * beginPounceWindup, which stores the pending parameters that tickPounceWindup and
 * launchJumpAttack read POUNCE_WINDUP_TICKS calls later.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class DwellerStalkChaseGoal extends Goal {
    /**
     * chaseTicks is incremented before the strict comparison, so the 201st call of m_8037_ makes
     * the dweller flee instead of chasing.
     */
    private static final int GIVE_UP_TICKS = 200;
    private static final int REPATH_TICKS = 8;
    private static final int POUNCE_WINDUP_TICKS = 26;
    private static final int JUMP_ATTACK_COOLDOWN_TICKS = 240;
    private static final int FAILED_POUNCE_RETRY_TICKS = 20;
    private static final int PATHLESS_JUMP_FAILURE_TICKS = 3;
    private static final int LOST_SIGHT_POUNCE_MEMORY_TICKS = 60;
    /**
     * Squared distance, so the player must move more than 1 block from where the last path was
     * requested to justify a new path.
     */
    private static final double REPATH_TARGET_MOVE_SQR = 1.0D;
    private static final double OPENING_JUMP_MIN_DISTANCE = 2.0D;
    private static final double OPENING_JUMP_MAX_DISTANCE = 4.0D;
    private static final double PATHLESS_JUMP_MIN_DISTANCE = 2.0D;
    private static final double PATHLESS_JUMP_MAX_DISTANCE = 4.0D;
    private static final double LOST_SIGHT_JUMP_MIN_DISTANCE = 2.0D;
    private static final double LOST_SIGHT_JUMP_MAX_DISTANCE = 4.0D;
    /**
     * Squared reach: 2.25 means 1.5 blocks, used for both the hold-position check and the melee
     * check.
     */
    private static final double ATTACK_REACH_SQR = 2.25D;
    private static final double OPENING_RUN_SPEED = 1.45D;
    private static final double CHASE_SPEED = 1.20D;
    private static final double PATHLESS_DIRECT_MOVE_SPEED = 0.34D;
    /**
     * At launch the upper bound widens from the trigger maximum of 4 to 8 blocks, so a player who
     * backs off to about 6 blocks during the windup can still be pounced. The lower bound stays
     * the trigger minimum.
     */
    private static final double POUNCE_LAUNCH_MAX_DISTANCE = 8.0D;

    private final DwellerEntity dweller;
    private Player targetPlayer;
    private int chaseTicks;
    private int attackCooldown;
    private int jumpAttackCooldown;
    private int repathTicks;
    private int pathFailureTicks;
    private int pounceWindupTicks;
    private double pendingPounceMinDistance;
    private double pendingPounceMaxDistance;
    private boolean pendingOpeningPounce;
    /**
     * Becomes true only after an opening pounce actually launches; until then m_8037_ also uses
     * the faster OPENING_RUN_SPEED.
     */
    private boolean openingJumpUsed;
    private Vec3 lastPathTargetPos;
    /**
     * Refreshed on every call while the player is seen. Cleared after more than
     * LOST_SIGHT_POUNCE_MEMORY_TICKS calls unseen, or once a pounce toward it launches.
     */
    private Vec3 lastSeenPounceTargetPos;
    /**
     * Null means the windup and launch aim at getStalkPounceTargetPosition of the live player
     * rather than a remembered spot.
     */
    private Vec3 pendingPounceTargetPos;
    private int lostSightTicks;

    public DwellerStalkChaseGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (dweller.getBehaviorType() != DwellerEntity.BehaviorType.STALK_CHASE) {
            return false;
        }
        if (dweller.isFleeing()) {
            return false;
        }
        // Stores the chosen player in targetPlayer as a side effect; m_8045_ and m_8037_ keep
        // using this same player rather than searching again.
        targetPlayer = dweller.findAggressiveTarget();
        return dweller.isValidPlayerTarget(targetPlayer);
    }

    @Override
    public boolean m_8045_() {
        return dweller.getBehaviorType() == DwellerEntity.BehaviorType.STALK_CHASE
                && dweller.isValidPlayerTarget(targetPlayer)
                && !dweller.isFleeing();
    }

    /**
     * Clears every counter and pending pounce, so each activation starts with a fresh chase timer
     * and the opening pounce available again.
     */
    @Override
    public void m_8056_() {
        chaseTicks = 0;
        attackCooldown = 0;
        jumpAttackCooldown = 0;
        repathTicks = 0;
        pathFailureTicks = 0;
        pounceWindupTicks = 0;
        pendingPounceMinDistance = 0.0D;
        pendingPounceMaxDistance = 0.0D;
        pendingOpeningPounce = false;
        openingJumpUsed = false;
        lastPathTargetPos = null;
        lastSeenPounceTargetPos = null;
        pendingPounceTargetPos = null;
        lostSightTicks = 0;
        dweller.m_6710_(targetPlayer);
        dweller.playRandomChaseSound();
    }

    @Override
    public void m_8041_() {
        targetPlayer = null;
        lastPathTargetPos = null;
        lastSeenPounceTargetPos = null;
        pendingPounceTargetPos = null;
        lostSightTicks = 0;
        pounceWindupTicks = 0;
        pendingOpeningPounce = false;
        dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // targetPlayer is cleared by m_8041_, so this guard skips calls that arrive after that.
        if (targetPlayer == null) {
            return;
        }

        chaseTicks++;
        if (chaseTicks > GIVE_UP_TICKS) {
            dweller.startFleeing();
            return;
        }

        // Cooldowns count down before any attack check, so a jumpAttackCooldown of 240 blocks all
        // pounce triggers for the next 240 calls.
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (jumpAttackCooldown > 0) {
            jumpAttackCooldown--;
        }
        if (repathTicks > 0) {
            repathTicks--;
        }
        // Runs before tryLostSightJumpAttack so the remembered position and lostSightTicks reflect
        // this call's visibility.
        updateSightMemory();

        dweller.lookAtCombatTarget(targetPlayer);

        // While winding up, nothing else runs: no melee, no pathing, and no other pounce can
        // overwrite the pending one.
        if (pounceWindupTicks > 0) {
            tickPounceWindup();
            return;
        }

        if (dweller.isJumpAttackInProgress()) {
            dweller.m_21573_().m_26573_();
            return;
        }

        // Melee is checked before any pounce, so a player already in reach and in view is never
        // pounced.
        if (tryMeleeAttackOrHoldPosition()) {
            return;
        }

        if (tryOpeningJumpAttack()) {
            return;
        }

        if (tryLostSightJumpAttack()) {
            return;
        }

        // Example: before the opening pounce, a walking dweller runs at 1.45; once it crawls for
        // navigation or has used the opening pounce, it runs at 1.20.
        double speed = dweller.isCrawlingForNavigation()
                ? CHASE_SPEED
                : (openingJumpUsed ? CHASE_SPEED : OPENING_RUN_SPEED);
        boolean pathing = moveToTarget(speed);
        // Adds a direct push while pathing when the player is more than 4 blocks higher or lower,
        // more than 2 blocks away horizontally (squared value 4) and passes m_142582_.
        if (pathing && shouldApplyVerticalPressure()) {
            dweller.moveDirectlyToward(targetPlayer, PATHLESS_DIRECT_MOVE_SPEED);
        }

        // A failed path gets one retry after tryStartForcedCrawl succeeds, at the slower chase
        // speed.
        if (!pathing && dweller.tryStartForcedCrawl(targetPlayer)) {
            pathing = moveToTarget(CHASE_SPEED);
        }

        // Only reached when pathing still failed; tryPathlessJumpAttack additionally needs three
        // or more path failures in a row.
        if (!pathing && tryPathlessJumpAttack()) {
            return;
        }

        if (!pathing) {
            dweller.moveDirectlyToward(targetPlayer, PATHLESS_DIRECT_MOVE_SPEED);
        }
    }

    private boolean tryOpeningJumpAttack() {
        if (openingJumpUsed || jumpAttackCooldown > 0) {
            return false;
        }
        if (!dweller.canUseStalkPounceAttack(targetPlayer, OPENING_JUMP_MIN_DISTANCE, OPENING_JUMP_MAX_DISTANCE)) {
            return false;
        }
        return beginPounceWindup(OPENING_JUMP_MIN_DISTANCE, OPENING_JUMP_MAX_DISTANCE, true, null);
    }

    private boolean tryMeleeAttackOrHoldPosition() {
        // Inside reach the method returns true even while attackCooldown blocks the hit, which
        // keeps the dweller holding position instead of pathing or pouncing.
        if (dweller.isWithinMeleeReach(targetPlayer, ATTACK_REACH_SQR) && dweller.m_142582_(targetPlayer)) {
            dweller.holdMeleePosition(targetPlayer);
            if (attackCooldown <= 0 && dweller.canUseMeleeAttack(targetPlayer, ATTACK_REACH_SQR)) {
                dweller.m_7327_(targetPlayer);
                attackCooldown = dweller.getAttackRecoveryTicks();
            }
            return true;
        }
        return false;
    }

    private boolean tryPathlessJumpAttack() {
        // pathFailureTicks is reset by any started path and by any launched pounce, so this needs
        // at least three failed path attempts since then.
        if (jumpAttackCooldown > 0 || pathFailureTicks < PATHLESS_JUMP_FAILURE_TICKS) {
            return false;
        }
        if (!dweller.canUseStalkPounceAttack(targetPlayer, PATHLESS_JUMP_MIN_DISTANCE, PATHLESS_JUMP_MAX_DISTANCE)) {
            return false;
        }
        return beginPounceWindup(PATHLESS_JUMP_MIN_DISTANCE, PATHLESS_JUMP_MAX_DISTANCE, false, null);
    }

    private boolean tryLostSightJumpAttack() {
        // lostSightTicks must be between 1 and 60: the player was seen recently but not on this
        // call.
        if (jumpAttackCooldown > 0 || lastSeenPounceTargetPos == null || lostSightTicks <= 0 || lostSightTicks > LOST_SIGHT_POUNCE_MEMORY_TICKS) {
            return false;
        }
        if (!dweller.canUseStalkPounceAttackTo(
                lastSeenPounceTargetPos,
                LOST_SIGHT_JUMP_MIN_DISTANCE,
                LOST_SIGHT_JUMP_MAX_DISTANCE
        )) {
            return false;
        }
        return beginPounceWindup(
                LOST_SIGHT_JUMP_MIN_DISTANCE,
                LOST_SIGHT_JUMP_MAX_DISTANCE,
                false,
                lastSeenPounceTargetPos
        );
    }

    /**
     * Always returns true, so each caller can return its result directly and m_8037_ stops for
     * this call.
     */
    private boolean beginPounceWindup(double minDistance, double maxDistance, boolean openingPounce, Vec3 pounceTargetPos) {
        pounceWindupTicks = POUNCE_WINDUP_TICKS;
        pendingPounceMinDistance = minDistance;
        pendingPounceMaxDistance = maxDistance;
        pendingOpeningPounce = openingPounce;
        pendingPounceTargetPos = pounceTargetPos;
        dweller.m_21573_().m_26573_();
        dweller.beginPouncePrep(30);
        // Passes zero for the first and third arguments and keeps the f_82480_ component of
        // m_20184_(), so only that component carries over.
        dweller.m_20334_(0.0D, dweller.m_20184_().f_82480_, 0.0D);
        return true;
    }

    private void tickPounceWindup() {
        dweller.m_21573_().m_26573_();
        dweller.holdPouncePrep(4);
        dweller.m_20334_(0.0D, dweller.m_20184_().f_82480_, 0.0D);
        dweller.lookAtCombatTarget(targetPlayer);
        // Recomputed on every windup call, so a live-player pounce keeps turning to follow the
        // player while a positional pounce stays fixed on the remembered spot.
        Vec3 pounceTargetPos = pendingPounceTargetPos != null
                ? pendingPounceTargetPos
                : dweller.getStalkPounceTargetPosition(targetPlayer);
        Vec3 direction = new Vec3(
                pounceTargetPos.f_82479_ - dweller.m_20185_(),
                0.0D,
                pounceTargetPos.f_82481_ - dweller.m_20189_()
        );
        dweller.faceHorizontalDirection(direction, 180.0F);

        // Decrement after facing: with a windup of 26, the launch attempt happens on the 26th call
        // of tickPounceWindup.
        pounceWindupTicks--;
        if (pounceWindupTicks > 0) {
            return;
        }

        // A failed launch only sets a 20-call retry cooldown instead of the full 240, so another
        // trigger can start a windup soon.
        if (!launchJumpAttack(pendingPounceMinDistance, POUNCE_LAUNCH_MAX_DISTANCE)) {
            jumpAttackCooldown = FAILED_POUNCE_RETRY_TICKS;
        }
        // Pending state is cleared whether or not the launch worked, so a stale opening flag or
        // position cannot leak into the next windup.
        pendingOpeningPounce = false;
        pendingPounceTargetPos = null;
    }

    private boolean launchJumpAttack(double minDistance, double maxDistance) {
        // The canUse check short-circuits, so performStalkPounceAttack only runs when the distance
        // test passes. The branch depends on whether a positional target was pending.
        boolean launched = pendingPounceTargetPos != null
                ? dweller.canUseStalkPounceAttackTo(pendingPounceTargetPos, minDistance, maxDistance)
                && dweller.performStalkPounceAttack(targetPlayer, pendingPounceTargetPos)
                : dweller.canUseStalkPounceAttack(targetPlayer, minDistance, maxDistance)
                && dweller.performStalkPounceAttack(targetPlayer);
        if (!launched) {
            return false;
        }
        if (pendingOpeningPounce) {
            openingJumpUsed = true;
        }
        // A positional pounce uses up the remembered position, so the lost-sight trigger cannot
        // fire again at the same spot.
        if (pendingPounceTargetPos != null) {
            lastSeenPounceTargetPos = null;
            lostSightTicks = 0;
        }
        jumpAttackCooldown = JUMP_ATTACK_COOLDOWN_TICKS;
        attackCooldown = dweller.getAttackRecoveryTicks();
        // Resets the failure count so a later pathless pounce needs fresh path failures.
        pathFailureTicks = 0;
        return true;
    }

    private void updateSightMemory() {
        // Having a clear stalk pounce lane counts as seeing the player, even if m_142582_ is
        // false.
        boolean canSeeTarget = dweller.m_142582_(targetPlayer) || dweller.hasClearStalkPounceLane(targetPlayer);
        if (canSeeTarget) {
            lastSeenPounceTargetPos = dweller.getStalkPounceTargetPosition(targetPlayer);
            lostSightTicks = 0;
            return;
        }

        if (lastSeenPounceTargetPos != null) {
            lostSightTicks++;
            // Example: on the 61st consecutive unseen call the count reaches 61, the memory is
            // dropped, and tryLostSightJumpAttack stops firing.
            if (lostSightTicks > LOST_SIGHT_POUNCE_MEMORY_TICKS) {
                lastSeenPounceTargetPos = null;
            }
        }
    }

    private boolean shouldApplyVerticalPressure() {
        return Math.abs(targetPlayer.m_20186_() - dweller.m_20186_()) > 4.0D
                && dweller.horizontalDistanceToSqr(targetPlayer) > 4.0D
                && dweller.m_142582_(targetPlayer);
    }

    private boolean moveToTarget(double speedModifier) {
        boolean noPath = dweller.m_21573_().m_26571_();
        boolean cooldownExpired = repathTicks <= 0;
        boolean targetMoved = lastPathTargetPos == null
                || targetPlayer.m_20182_().m_82557_(lastPathTargetPos) > REPATH_TARGET_MOVE_SQR;

        // Example: if the player moved 0.8 blocks the squared distance is 0.64, which is not above
        // 1, so the current path is kept even after the 8-call cooldown.
        if (noPath || (cooldownExpired && targetMoved)) {
            Path path = dweller.m_21573_().m_6570_(targetPlayer, 0);
            lastPathTargetPos = targetPlayer.m_20182_();
            repathTicks = REPATH_TICKS;

            // A path is used only when m_77403_ is true and pathHasWaterRisk rejects nothing;
            // otherwise it counts as a failure.
            if (path != null && path.m_77403_() && !dweller.pathHasWaterRisk(path)) {
                pathFailureTicks = 0;
                boolean started = dweller.m_21573_().m_26536_(path, speedModifier);
                if (!started) {
                    pathFailureTicks++;
                }
                return started;
            } else {
                pathFailureTicks++;
                dweller.m_21573_().m_26573_();
                return false;
            }
        }

        // The current path is still considered valid.
        return true;
    }
}
