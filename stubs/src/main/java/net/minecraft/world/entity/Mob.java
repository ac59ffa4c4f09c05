// Stand-in for net.minecraft.world.entity.Mob (Minecraft 1.20.1 with Forge's getSpawnType), written for this project's stand-in host.
// Goal and target selectors, move, look and jump controls, ground navigation, melee hits and ambient sounds.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    protected final GoalSelector f_21345_ = new GoalSelector();
    protected final GoalSelector f_21346_ = new GoalSelector();
    private final LookControl lookControl;
    private final JumpControl jumpControl;
    private final PathNavigation navigation;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private LivingEntity target;
    private boolean aggressive;
    private MobSpawnType spawnType;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = new GroundPathNavigation(this, level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** createMobAttributes. */
    public static AttributeSupplier.Builder m_21552_() {
        // Adds only follow range; the game's version also adds attack knockback.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    protected void m_8099_() {
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** isAggressive. */
    public boolean m_5912_() {
        return aggressive;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public JumpControl m_21569_() {
        return jumpControl;
    }

    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** getPathfindingMalus. */
    public float m_21439_(BlockPathTypes type) {
        return pathfindingMalus.getOrDefault(type, type.m_77124_());
    }

    public final MobSpawnType getSpawnType() {
        return spawnType;
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  SpawnGroupData spawnData, CompoundTag tag) {
        this.spawnType = spawnType;
        return spawnData;
    }

    public int m_8085_() {
        return 75;
    }

    public int m_21529_() {
        return 10;
    }

    /** The selectors choose on even ticks and then tick every running goal; on odd ticks only the goals that ask for every tick run. */
    @Override
    protected void m_6140_() {
        // Parity comes from the entity's own tick count plus its id, where the game adds the id to
        // a world-wide tick count.
        if ((f_19797_ + m_19879_()) % 2 != 0 && f_19797_ > 1) {
            f_21346_.tickRunningGoals(false);
            f_21345_.tickRunningGoals(false);
        } else {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        }
        navigation.m_7638_();
        f_21342_.m_8126_();
        lookControl.m_8128_();
        jumpControl.m_8124_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6084_() && f_19796_.m_188503_(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            m_8032_();
        }
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    public void m_8032_() {
        SoundEvent sound = m_7515_();
        if (sound != null) {
            // Volume is fixed at 1 and the pitch is always the adult one, where the game uses the
            // mob's sound volume and pitches babies higher.
            m_5496_(sound, 1.0F, (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F);
        }
    }

    /** Deals the attack damage attribute through a mob-attack damage source. */
    @Override
    public boolean m_7327_(Entity target) {
        // No enchantment bonus, knockback or fire aspect is applied, unlike the game.
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_));
    }
}
