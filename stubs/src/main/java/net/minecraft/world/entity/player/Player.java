// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.20.1 with Forge's player tick events), written for this project's stand-in host.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public abstract boolean m_7500_();

    @Override
    public abstract boolean m_5833_();

    @Override
    public String m_6302_() {
        return name;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return 1.62F;
    }

    /** Host side: where the player looks; the head and body turn with the view. */
    public void setView(float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
        f_20885_ = yRot;
        f_20883_ = yRot;
    }

    /** Creative and spectator players take only the kill command's damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if ((m_7500_() || m_5833_()) && !source.m_276093_(DamageTypes.f_286979_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !m_7500_() && !m_5833_() && super.canBeSeenAsEnemy();
    }

    /** The player's tick, between Forge's START and END player tick events; its view stays where the host set it. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        float head = f_20885_;
        super.m_8119_();
        f_20885_ = head;
        f_20883_ = head;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
