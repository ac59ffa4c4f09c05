/*
 * Runs the crawl-type dweller's stalk of a player: it creeps at reduced speed until its first
 * landed hit, then charges. Each tick it counts the consecutive ticks it spends under the player's
 * direct gaze and removes itself after 20. When the player is within reach and in sight, it
 * attacks or holds position. Otherwise it paths toward the player, repathing only when the path is
 * done, or when ten ticks have passed and the player has moved. Without a usable path it moves
 * straight at the player. The target picked in m_8036_ stays in targetPlayer for the whole run.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.SoundRegistry;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class DwellerCrawlGoal extends Goal {
    /*
     * Only starts when the behavior type is CRAWL.
     * It has its own set of constants for the crawl pursuit speeds.
     */
    private static final int WATCHED_DESPAWN_TICKS = 20;
    private static final int REPATH_TICKS = 10;
    /**
     * Squared distance, so the player must move more than 1 block from the last pathed position.
     */
    private static final double REPATH_TARGET_MOVE_SQR = 1.0D;
    /**
     * 2.25 is 1.5 * 1.5.
     */
    private static final double CLOSE_ATTACK_REACH_SQR = 2.25D;
    private static final double CRAWL_CHARGE_SPEED = 1.15D;
    /**
     * 1.15 * 0.63 = 0.7245, the speed used until hasHitPlayer is set.
     */
    private static final double CRAWL_SNEAK_SPEED = CRAWL_CHARGE_SPEED * 0.63D;
    private static final double PATHLESS_DIRECT_MOVE_SPEED = 0.11D;
    private static final double WATCHED_DIRECT_DOT = 0.55D;
    private static final float CRAWL_AMBUSH_EXTRA_DAMAGE_MULTIPLIER = 0.20F;

    private final DwellerEntity dweller;
    private Player targetPlayer;
    private int watchedTicks;
    private int attackCooldown;
    private int repathTicks;
    private Vec3 lastPathTargetPos;
    private boolean hasHitPlayer;

    public DwellerCrawlGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.dweller.getBehaviorType() != DwellerEntity.BehaviorType.CRAWL) {
            return false;
        }
        if (this.dweller.isFleeing()) {
            return false;
        }

        // The candidate is stored before it is validated and is overwritten on the next check.
        this.targetPlayer = this.dweller.findAggressiveTarget();
        return this.dweller.isValidPlayerTarget(this.targetPlayer);
    }

    @Override
    public void m_8056_() {
        this.watchedTicks = 0;
        this.attackCooldown = 0;
        this.repathTicks = 0;
        this.lastPathTargetPos = null;
        this.hasHitPlayer = false;
        this.dweller.m_6710_(this.targetPlayer);
    }

    @Override
    public boolean m_8045_() {
        // Rechecking the behavior type means a switch away from CRAWL ends the pursuit.
        return this.dweller.getBehaviorType() == DwellerEntity.BehaviorType.CRAWL
                && this.dweller.isValidPlayerTarget(this.targetPlayer)
                && !this.dweller.isFleeing();
    }

    @Override
    public void m_8041_() {
        this.targetPlayer = null;
        this.lastPathTargetPos = null;
        this.dweller.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (this.targetPlayer == null) {
            return;
        }
        // Both counters drop before anything else, so they also tick on turns that end early in an
        // attack.
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.repathTicks > 0) {
            this.repathTicks--;
        }

        this.dweller.lookAtCombatTarget(this.targetPlayer);

        boolean watchedDirectly = this.dweller.isPlayerWatchingMe(this.targetPlayer, WATCHED_DIRECT_DOT);
        // One unwatched tick resets the count, so the dweller is removed only after 20 watched
        // ticks in a row, one second at 20 ticks per second.
        if (watchedDirectly) {
            this.watchedTicks++;
            if (this.watchedTicks >= WATCHED_DESPAWN_TICKS) {
                this.dweller.discardWithReason("crawl_watched", "watchedTicks=" + this.watchedTicks);
                return;
            }
        } else {
            this.watchedTicks = 0;
        }

        // While in reach and in sight, no movement is issued this tick, whether or not a hit is
        // made.
        if (this.tryMeleeAttackOrHoldPosition()) {
            return;
        }

        double currentSpeed = this.hasHitPlayer ? CRAWL_CHARGE_SPEED : CRAWL_SNEAK_SPEED;
        boolean pathing = this.moveToTarget(currentSpeed);

        if (!pathing) {
            // Fallback when no path could be started: direct movement at 0.11.
            this.dweller.moveDirectlyToward(this.targetPlayer, PATHLESS_DIRECT_MOVE_SPEED);
        }
    }

    private boolean moveToTarget(double speedModifier) {
        boolean noPath = this.dweller.m_21573_().m_26571_();
        boolean cooldownExpired = this.repathTicks <= 0;
        boolean targetMoved = this.lastPathTargetPos == null
                || this.targetPlayer.m_20182_().m_82557_(this.lastPathTargetPos) > REPATH_TARGET_MOVE_SQR;

        // The current path is kept unless m_26571_ reports it done, or both the ten-tick wait has
        // run out and the player has moved more than a block.
        if (!noPath && !(cooldownExpired && targetMoved)) {
            return true;
        }

        Path path = this.dweller.m_21573_().m_6570_(this.targetPlayer, 0);
        // Recorded before the path is checked, so a rejected path still restarts the ten-tick
        // wait.
        this.lastPathTargetPos = this.targetPlayer.m_20182_();
        this.repathTicks = REPATH_TICKS;
        // A null path, one that fails m_77403_, or one flagged by pathHasWaterRisk is dropped and
        // navigation stopped; false sends m_8037_ to direct movement.
        if (path == null || !path.m_77403_() || this.dweller.pathHasWaterRisk(path)) {
            this.dweller.m_21573_().m_26573_();
            return false;
        }
        return this.dweller.m_21573_().m_26536_(path, speedModifier);
    }

    private boolean tryMeleeAttackOrHoldPosition() {
        if (!this.dweller.isWithinMeleeReach(this.targetPlayer, CLOSE_ATTACK_REACH_SQR)
                || !this.dweller.m_142582_(this.targetPlayer)) {
            return false;
        }

        this.dweller.holdMeleePosition(this.targetPlayer);
        if (this.attackCooldown <= 0 && this.dweller.canUseMeleeAttack(this.targetPlayer, CLOSE_ATTACK_REACH_SQR)) {
            boolean hurt = this.dweller.m_7327_(this.targetPlayer);
            if (hurt && this.targetPlayer.m_6084_()) {
                // The extra damage is 20% of the attack attribute, so 6.0 attack adds 1.2. It is
                // only dealt when the normal hit landed and the player survived it. The hit's hurt
                // cooldown is cleared first, or the smaller extra damage would be ignored.
                float extraDamage = (float)this.dweller.m_21133_(Attributes.f_22281_)
                        * CRAWL_AMBUSH_EXTRA_DAMAGE_MULTIPLIER;
                this.targetPlayer.f_19802_ = 0;
                this.targetPlayer.m_6469_(this.dweller.m_269291_().m_269333_(this.dweller), extraDamage);
                this.dweller.discardIfTargetPlayerDead(this.targetPlayer);
            }
            // Sound, recovery cooldown and the switch to charge speed follow any landed hit,
            // including one that kills the player.
            if (hurt) {
                this.dweller.m_5496_(SoundRegistry.CHASE_1.get(), 2.1F * DwellerEntity.ATTACK_SOUND_VOLUME_MULTIPLIER, 1.0F);
                this.attackCooldown = this.dweller.getAttackRecoveryTicks();
                this.hasHitPlayer = true;
            }
        }
        // True whenever the player is in reach and visible, even during cooldown, so m_8037_ skips
        // movement that tick.
        return true;
    }

}
