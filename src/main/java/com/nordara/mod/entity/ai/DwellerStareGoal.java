/*
 * Makes a Dweller in STARE behavior watch the nearest player within 64 blocks from a distance and
 * then remove itself. Each call of m_8037_ advances a stare timer whose length is chosen in
 * m_8056_; when the timer ends the dweller is discarded. A player within 8 blocks makes it flee,
 * and 25 consecutive calls of eye contact discard it with the SPOTTED sound. Otherwise it holds
 * still while watched and creeps closer, under a repath cooldown, when far away or left unwatched.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DwellerStareGoal extends Goal {
    /**
     * Plain block range passed to findNearestValidPlayer, unlike the squared constants below.
     */
    private static final double DETECTION_RANGE = 64.0D;
    /**
     * Squared distances: 64, 196 and 900 correspond to 8, 14 and 30 blocks.
     */
    private static final double TOO_CLOSE_SQR = 64.0D;
    private static final double IDEAL_MIN_SQR = 196.0D;
    private static final double IDEAL_MAX_SQR = 900.0D;
    private static final double APPROACH_SPEED = 0.65D;
    private static final int MIN_STARE_TICKS = 8 * 30;
    private static final int MAX_STARE_TICKS = 16 * 30;
    private static final int EYE_CONTACT_DISAPPEAR_TICKS = 25;
    private static final int UNWATCHED_APPROACH_TICKS = 50;
    private static final int REPATH_TICKS = 12;
    private static final double REPATH_TARGET_MOVE_SQR = 1.0D;

    private final DwellerEntity dweller;
    private Player targetPlayer;
    private int stareTicks;
    private int stareDurationTicks;
    private int eyeContactTicks;
    private int unwatchedTicks;
    private int repathTicks;
    private Vec3 lastPathTargetPos;

    public DwellerStareGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (dweller.getBehaviorType() != DwellerEntity.BehaviorType.STARE) {
            return false;
        }
        if (dweller.isFleeing()) {
            return false;
        }
        targetPlayer = dweller.findNearestValidPlayer(DETECTION_RANGE);
        return dweller.isValidPlayerTarget(targetPlayer);
    }

    @Override
    public boolean m_8045_() {
        return dweller.getBehaviorType() == DwellerEntity.BehaviorType.STARE
                && dweller.isValidPlayerTarget(targetPlayer)
                && !dweller.isFleeing();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        stareTicks = 0;
        eyeContactTicks = 0;
        unwatchedTicks = 0;
        repathTicks = 0;
        lastPathTargetPos = null;
        // 240 plus m_188503_(240) on the dweller's m_217043_(), fixed for the whole activation.
        stareDurationTicks = MIN_STARE_TICKS + dweller.m_217043_().m_188503_(MAX_STARE_TICKS - MIN_STARE_TICKS);
        dweller.m_6710_(null);
        dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        targetPlayer = null;
        lastPathTargetPos = null;
        dweller.m_6710_(null);
        dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (targetPlayer == null) {
            return;
        }

        stareTicks++;
        // Uses >=, so the dweller is discarded on the call whose count equals stareDurationTicks.
        if (stareTicks >= stareDurationTicks) {
            disappear(null, "stare_finished");
            return;
        }
        if (repathTicks > 0) {
            repathTicks--;
        }

        dweller.m_6710_(null);
        dweller.lookAtCombatTarget(targetPlayer);

        double distanceSq = dweller.m_20280_(targetPlayer);
        // Checked before eye contact, so a player within 8 blocks causes fleeing even while
        // holding eye contact.
        if (distanceSq <= TOO_CLOSE_SQR) {
            dweller.startFleeing();
            return;
        }

        if (dweller.isPlayerStaringAtEyes(targetPlayer)) {
            // Counts only consecutive calls, because any call without eye contact resets it to
            // zero below.
            eyeContactTicks++;
            if (eyeContactTicks >= EYE_CONTACT_DISAPPEAR_TICKS) {
                disappear(SoundRegistry.SPOTTED.get(), "stare_eye_contact");
            }
            dweller.m_21573_().m_26573_();
            return;
        }
        eyeContactTicks = 0;

        boolean watched = dweller.isPlayerWatchingMe(targetPlayer, 0.55D);
        if (watched) {
            unwatchedTicks = 0;
            dweller.m_21573_().m_26573_();
            return;
        }

        // Only creep closer when far away or left unwatched for a while, never inside the ideal minimum.
        unwatchedTicks++;
        // Example: at squared distance 400 (20 blocks) the dweller moves only after 50 unwatched
        // calls; at 1000 it moves at once; at 150 it stays put.
        if (distanceSq > IDEAL_MAX_SQR || unwatchedTicks >= UNWATCHED_APPROACH_TICKS) {
            if (distanceSq > IDEAL_MIN_SQR) {
                moveTowardTarget();
            } else {
                dweller.m_21573_().m_26573_();
            }
        } else {
            dweller.m_21573_().m_26573_();
        }
    }

    private void moveTowardTarget() {
        boolean noPath = dweller.m_21573_().m_26571_();
        boolean cooldownExpired = repathTicks <= 0;
        boolean targetMoved = lastPathTargetPos == null
                || targetPlayer.m_20182_().m_82557_(lastPathTargetPos) > REPATH_TARGET_MOVE_SQR;
        // Same repath rule as the chase goal but with a 12-call cooldown: a new move is requested
        // when there is no path, or when the cooldown ended and the player moved over 1 block.
        if (noPath || (cooldownExpired && targetMoved)) {
            dweller.m_21573_().m_5624_(targetPlayer, APPROACH_SPEED);
            lastPathTargetPos = targetPlayer.m_20182_();
            repathTicks = REPATH_TICKS;
        }
    }

    /**
     * Used for both the timer ending (no sound) and eye contact (SPOTTED sound); the reason string
     * tells these two cases apart.
     */
    private void disappear(SoundEvent sound, String reason) {
        if (sound != null) {
            dweller.m_5496_(sound, 1.0F, 1.0F);
        }
        dweller.m_6710_(null);
        dweller.m_21573_().m_26573_();
        // The eye-contact tick count is recorded for context.
        dweller.discardWithReason(reason, "eyeContactTicks=" + eyeContactTicks);
    }
}
