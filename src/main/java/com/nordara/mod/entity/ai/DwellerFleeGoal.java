/*
 * Drives the dweller away from the nearest player within 80 blocks for as long as its fleeing flag
 * is set, and clears its target on start. Each tick it faces away from that player and counts
 * ticks with almost no movement. It picks a new destination every ten ticks, when navigation
 * reports done, or after ten stuck ticks. The destination is a random position chosen against the
 * player's position, or a point 18 blocks straight away when none is found. If navigation is still
 * done after that, the move control is steered directly.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DwellerFleeGoal extends Goal {

    private static final double FLEE_SPEED = 1.6D;
    private static final double FLEE_DISTANCE = 18.0D;
    private static final int REPATH_TICKS = 10;
    private static final int STUCK_THRESHOLD_TICKS = 10;
    /**
     * Squared: moving less than 0.05 blocks since the last tick counts as a stuck tick.
     */
    private static final double STUCK_MOVE_SQR = 0.0025D;

    private final DwellerEntity dweller;
    private int repathTicks;
    private int stuckTicks;
    private Vec3 lastTickPos;

    public DwellerFleeGoal(DwellerEntity dweller) {
        this.dweller = dweller;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.dweller.isFleeing();
    }

    @Override
    public boolean m_8045_() {
        return this.dweller.isFleeing();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.dweller.m_6710_(null);
        this.repathTicks = 0;
        this.stuckTicks = 0;
        this.lastTickPos = null;
    }

    @Override
    public void m_8041_() {
        this.dweller.m_21573_().m_26573_();
        this.lastTickPos = null;
    }

    @Override
    public void m_8037_() {
        Player player = this.dweller.m_9236_().m_45930_(this.dweller, 80.0D);
        // With no player in range nothing is done, and the repath and stuck counters keep their
        // values.
        if (player == null) return;

        Vec3 away = new Vec3(this.dweller.m_20185_() - player.m_20185_(), 0, this.dweller.m_20189_() - player.m_20189_());
        if (away.m_82556_() < 1.0E-4D) {
            // Standing on the player's x/z gives a zero vector, so a random horizontal direction
            // with components in -0.5..0.5 is used before normalizing.
            away = new Vec3(this.dweller.m_217043_().m_188500_() - 0.5, 0, this.dweller.m_217043_().m_188500_() - 0.5);
        }
        away = away.m_82541_();
        // Only Y rotation movement for Dweller.
        this.dweller.m_21563_().m_24946_(this.dweller.m_20185_() + away.f_82479_, this.dweller.m_20188_(), this.dweller.m_20189_() + away.f_82481_);

        Vec3 currentPos = this.dweller.m_20182_();
        if (this.lastTickPos != null && currentPos.m_82557_(this.lastTickPos) < STUCK_MOVE_SQR) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        this.lastTickPos = currentPos;

        boolean isStuck = this.stuckTicks >= STUCK_THRESHOLD_TICKS;
        // When stuck, the old path is dropped and the counter restarts, so ten more still ticks
        // are needed before the next forced repath.
        if (this.repathTicks <= 0 || this.dweller.m_21573_().m_26571_() || isStuck) {
            if (isStuck) {
                this.stuckTicks = 0;
                this.dweller.m_21573_().m_26573_();
            }
            Vec3 destination = DefaultRandomPos.m_148407_(this.dweller, 16, 7, player.m_20182_());
            if (destination == null) {
                // Fallback when m_148407_ returns null: for away = (1, 0, 0) the point lies 18
                // blocks further along +x.
                destination = this.dweller.m_20182_().m_82549_(away.m_82490_(FLEE_DISTANCE));
            }
            this.dweller.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, FLEE_SPEED);
            this.repathTicks = REPATH_TICKS;
        } else {
            this.repathTicks--;
        }

        // Checked after the path request: if navigation still reports done, the move control is
        // aimed 4 blocks along away at FLEE_SPEED, so the dweller keeps moving.
        if (this.dweller.m_21573_().m_26571_()) {
            this.dweller.m_21566_().m_6849_(
                    this.dweller.m_20185_() + away.f_82479_ * 4.0D,
                    this.dweller.m_20186_(),
                    this.dweller.m_20189_() + away.f_82481_ * 4.0D,
                    FLEE_SPEED
            );
        }
    }
}
