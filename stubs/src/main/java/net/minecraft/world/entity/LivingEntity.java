// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.20.1), written for this project's stand-in host.
// Health, attributes, hurt (with the game's hurt cooldown) and death, line of sight, jumping and travel with gravity and friction.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20902_;
    protected boolean f_20899_;
    private final Map<Attribute, AttributeInstance> attributes;
    private float health;
    private float lastHurt;
    private float speed;
    private int noJumpDelay;
    private boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.m_22297_(type).createInstances();
        this.health = (float) m_21133_(Attributes.f_22276_);
    }

    /** createLivingAttributes. */
    public static AttributeSupplier.Builder m_21183_() {
        // Two attributes here; the game's base set also has armor, armor toughness and knockback
        // resistance.
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22279_);
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22135_();
    }

    /** getHealth. */
    public float m_21223_() {
        return health;
    }

    /** setHealth. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, (float) m_21133_(Attributes.f_22276_)));
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage counts as given, with none of the armor, absorption, knockback or hurt sound the
        // game applies.
        if (dead || m_213877_() || health <= 0.0F) {
            return false;
        }
        // As in the game: for 10 ticks after a hit only damage above that hit's counts, less the hit.
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_21153_(health - (amount - lastHurt));
        } else {
            f_19802_ = 20;
            m_21153_(health - amount);
        }
        lastHurt = amount;
        if (health <= 0.0F) {
            dead = true;
            m_6667_(source);
        }
        return true;
    }

    /** die: a dead mob leaves the world; players stay until they respawn. */
    public void m_6667_(DamageSource source) {
        // Removes the entity at once; the game drops loot and removes it about 20 ticks later.
        m_146870_();
    }

    public boolean m_6779_(LivingEntity target) {
        // No peaceful-difficulty check on players, which the game makes.
        return target.canBeSeenAsEnemy();
    }

    /** canBeSeenAsEnemy. */
    public boolean canBeSeenAsEnemy() {
        return m_6084_();
    }

    public boolean m_7327_(Entity target) {
        return false;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || other.m_146892_().m_82557_(m_146892_()) > 128.0D * 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    /** getSpeed. */
    public float m_6113_() {
        return speed;
    }

    /** setJumping. */
    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    public float m_285755_() {
        // Always 0 here; the game adds a jump boost effect's bonus.
        return 0.0F;
    }

    protected float m_6118_() {
        return 0.42F * m_20098_() + m_285755_();
    }

    /** jumpFromGround. */
    protected void m_6135_() {
        Vec3 motion = m_20184_();
        // No forward boost when sprinting, which the game adds.
        m_20334_(motion.f_82479_, m_6118_(), motion.f_82481_);
        f_19812_ = true;
    }

    @Override
    public void m_5618_(float bodyRot) {
        this.f_20883_ = bodyRot;
    }

    @Override
    protected float viewYRot() {
        return f_20885_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19802_ > 0) {
            f_19802_--;
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        m_8107_();
        if (m_20184_().m_165925_() > 0.0025D) {
            f_20883_ = m_146908_();
        }
    }

    /** aiStep: the AI, then a jump when asked and on the ground, then travel. */
    public void m_8107_() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (!m_9236_().f_46443_) {
            m_6140_();
        }
        // Jumps need ground here; the game also lets entities rise in water and lava.
        if (f_20899_ && m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        m_7023_(new Vec3(f_20900_, 0.0D, f_20902_));
    }

    /** serverAiStep. */
    protected void m_6140_() {
    }

    /** travel: input turned by the yaw, then gravity and friction; water slows everything. */
    public void m_7023_(Vec3 input) {
        boolean water = m_20072_();
        // Every block counts as 0.6 slippery, so ice is not modelled; water gravity and drag also
        // differ from the game's.
        float friction = water ? 0.8F : m_20096_() ? 0.6F * 0.91F : 0.91F;
        float acceleration = water ? 0.02F : m_20096_() ? m_6113_() : 0.02F;
        double length = input.m_82556_();
        if (length > 1.0E-7D) {
            Vec3 scaled = (length > 1.0D ? input.m_82541_() : input).m_82490_(acceleration);
            double yaw = m_146908_() * (Math.PI / 180.0D);
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            m_20256_(m_20184_().m_82520_(scaled.f_82479_ * cos - scaled.f_82481_ * sin, 0.0D, scaled.f_82481_ * cos + scaled.f_82479_ * sin));
        }
        m_6478_(m_20184_());
        Vec3 motion = m_20184_();
        double gravity = water ? 0.02D : 0.08D;
        m_20334_(motion.f_82479_ * friction, (motion.f_82480_ - gravity) * (water ? 0.8D : 0.98D), motion.f_82481_ * friction);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
    }
}
