// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.20.1 with Forge's IForgeEntity), written for this project's stand-in host.
// Position, box, velocity, block-colliding movement with step-up, synched data, save and load,
// step sounds, water test and view vectors.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.extensions.IForgeEntity;

public abstract class Entity implements IForgeEntity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public float f_19789_;
    public boolean f_19794_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    public boolean f_19812_;
    public float f_19859_;
    public boolean f_19862_;
    /** invulnerableTime: the hurt cooldown after a hit. */
    public int f_19802_;
    private boolean verticalCollision;

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float maxUpStep;
    private boolean onGround;
    private boolean removed;
    private float moveDist;
    private float nextStep = 1.0F;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData();
        this.m_8097_();
        this.dimensions = type.getDimensions();
        this.setPos(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6431_(Pose.STANDING, this.dimensions);
    }

    protected void m_8097_() {
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    /** Host side: move to another level (used by teleports across dimensions). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    // Position and rotation

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight, z);
    }

    /** setPos. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.m_20384_(x, y, z);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public AABB m_20191_() {
        return bb;
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    /**
     * No finiteness check here; the game ignores a yaw that is NaN or infinite.
     */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    /** setXRot. */
    public void m_146926_(float xRot) {
        // Wraps the pitch into [-180, 180), so 200 becomes -160; the game stores it as given and
        // only rejects values that are not finite.
        this.xRot = Mth.m_14177_(xRot);
    }

    public void m_5618_(float bodyRot) {
    }

    /** The yaw the entity looks along; living entities look along their head. */
    protected float viewYRot() {
        return yRot;
    }

    /**
     * The partial tick is ignored; the game interpolates between last tick's and this tick's
     * rotations.
     */
    public Vec3 m_20252_(float partialTick) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -viewYRot() * ((float) Math.PI / 180F);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public double m_20280_(Entity other) {
        return m_20182_().m_82557_(other.m_20182_());
    }

    public void m_6021_(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.f_19859_ = yRot;
        this.xRot = xRot;
    }

    // State

    public boolean m_20072_() {
        // Worked out on each call from the water tag of every block the slightly shrunk box
        // touches, with no fluid height check; the game reads a flag set once per tick.
        AABB box = bb.m_82406_(0.001D);
        for (int bx = Mth.m_14107_(box.f_82288_); bx <= Mth.m_14107_(box.f_82291_); bx++) {
            for (int by = Mth.m_14107_(box.f_82289_); by <= Mth.m_14107_(box.f_82292_); by++) {
                for (int bz = Mth.m_14107_(box.f_82290_); bz <= Mth.m_14107_(box.f_82293_); bz++) {
                    if (level.m_6425_(new BlockPos(bx, by, bz)).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public int m_19879_() {
        return id;
    }

    public String m_6302_() {
        return uuid.toString();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public void m_146870_() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean m_5833_() {
        return false;
    }

    protected float m_20098_() {
        // Fixed at 1 here; the game takes the jump factor of the block at or below the feet.
        return 1.0F;
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    @Override
    public float getStepHeight() {
        return maxUpStep;
    }

    // Dimensions

    public EntityDimensions m_6972_(Pose pose) {
        return type.getDimensions();
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public void m_6210_() {
        this.dimensions = m_6972_(Pose.STANDING);
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
        this.bb = dimensions.m_20384_(x, y, z);
    }

    // Damage, messages, sounds

    public DamageSources m_269291_() {
        return DamageSources.INSTANCE;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public void m_213846_(Component message) {
    }

    /** getSoundSource. */
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        // Plays even for silent entities, which the game keeps quiet.
        level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
        ResourceLocation block = state.m_60734_().getId();
        // The sound id is built from the block id at volume 0.15 and pitch 1; the game uses the
        // block's sound type with its own volume and pitch.
        m_5496_(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath(block.getNamespace(), "block." + block.getPath() + ".step")),
                0.15F, 1.0F);
    }

    // Ticking and movement

    public void m_8119_() {
        // Only records last tick's yaw; the game's base tick also updates fluid state and fire.
        this.f_19859_ = yRot;
    }

    /** move(MoverType.SELF, motion): collides with blocks unless noPhysics, steps up, plays step sounds. */
    public void m_6478_(Vec3 motion) {
        if (f_19794_) {
            setPos(x + motion.f_82479_, y + motion.f_82480_, z + motion.f_82481_);
            f_19862_ = false;
            verticalCollision = false;
            onGround = false;
            return;
        }
        // Unlike the game, no block speed factor, cobweb slowdown or fall damage applies; fall
        // distance is only counted.
        Vec3 moved = collide(motion);
        setPos(x + moved.f_82479_, y + moved.f_82480_, z + moved.f_82481_);
        boolean collidedX = Math.abs(motion.f_82479_ - moved.f_82479_) > 1.0E-5D;
        boolean collidedZ = Math.abs(motion.f_82481_ - moved.f_82481_) > 1.0E-5D;
        f_19862_ = collidedX || collidedZ;
        verticalCollision = motion.f_82480_ != moved.f_82480_;
        onGround = verticalCollision && motion.f_82480_ < 0.0D;
        if (onGround) {
            f_19789_ = 0.0F;
        } else if (moved.f_82480_ < 0.0D) {
            f_19789_ -= (float) moved.f_82480_;
        }
        deltaMovement = new Vec3(collidedX ? 0.0D : deltaMovement.f_82479_, verticalCollision ? 0.0D : deltaMovement.f_82480_,
                collidedZ ? 0.0D : deltaMovement.f_82481_);
        moveDist += (float) Math.sqrt(moved.m_165925_()) * 0.6F;
        BlockPos below = BlockPos.m_274561_(x, y - 0.2D, z);
        BlockState state = level.m_8055_(below);
        if (onGround && moveDist > nextStep && !state.m_60795_()) {
            nextStep = moveDist + 1.0F;
            m_7355_(below, state);
        }
    }

    private Vec3 collide(Vec3 motion) {
        // Only block boxes are gathered; the game also collides with the world border and with
        // entities such as boats.
        List<AABB> boxes = level.blockCollisions(bb.m_82369_(motion).m_82400_(1.0E-7D));
        Vec3 moved = collideBoxes(bb, motion, boxes);
        boolean blockedSideways = moved.f_82479_ != motion.f_82479_ || moved.f_82481_ != motion.f_82481_;
        float step = getStepHeight();
        // A single step-up attempt is made; the game compares several step orders and keeps the
        // longest horizontal move.
        if (step > 0.0F && blockedSideways && (onGround || motion.f_82480_ < 0.0D && moved.f_82480_ != motion.f_82480_)) {
            Vec3 up = new Vec3(motion.f_82479_, step, motion.f_82481_);
            List<AABB> stepBoxes = level.blockCollisions(bb.m_82369_(up).m_82400_(1.0E-7D));
            Vec3 stepped = collideBoxes(bb, up, stepBoxes);
            AABB raised = bb.m_82386_(stepped.f_82479_, stepped.f_82480_, stepped.f_82481_);
            Vec3 down = collideBoxes(raised, new Vec3(0.0D, -stepped.f_82480_ + motion.f_82480_, 0.0D), stepBoxes);
            stepped = stepped.m_82549_(down);
            if (stepped.m_165925_() > moved.m_165925_()) {
                return stepped;
            }
        }
        return moved;
    }

    private static Vec3 collideBoxes(AABB box, Vec3 motion, List<AABB> boxes) {
        double dy = motion.f_82480_;
        for (AABB other : boxes) {
            if (overlaps(box.f_82288_, box.f_82291_, other.f_82288_, other.f_82291_) && overlaps(box.f_82290_, box.f_82293_, other.f_82290_, other.f_82293_)) {
                dy = clip(box.f_82289_, box.f_82292_, other.f_82289_, other.f_82292_, dy);
            }
        }
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx;
        double dz;
        if (Math.abs(motion.f_82479_) >= Math.abs(motion.f_82481_)) {
            dx = clipX(box, motion.f_82479_, boxes);
            dz = clipZ(box.m_82386_(dx, 0.0D, 0.0D), motion.f_82481_, boxes);
        } else {
            dz = clipZ(box, motion.f_82481_, boxes);
            dx = clipX(box.m_82386_(0.0D, 0.0D, dz), motion.f_82479_, boxes);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double clipX(AABB box, double dx, List<AABB> boxes) {
        for (AABB other : boxes) {
            if (overlaps(box.f_82289_, box.f_82292_, other.f_82289_, other.f_82292_) && overlaps(box.f_82290_, box.f_82293_, other.f_82290_, other.f_82293_)) {
                dx = clip(box.f_82288_, box.f_82291_, other.f_82288_, other.f_82291_, dx);
            }
        }
        return dx;
    }

    private static double clipZ(AABB box, double dz, List<AABB> boxes) {
        for (AABB other : boxes) {
            if (overlaps(box.f_82289_, box.f_82292_, other.f_82289_, other.f_82292_) && overlaps(box.f_82288_, box.f_82291_, other.f_82288_, other.f_82291_)) {
                dz = clip(box.f_82290_, box.f_82293_, other.f_82290_, other.f_82293_, dz);
            }
        }
        return dz;
    }

    private static boolean overlaps(double min1, double max1, double min2, double max2) {
        return min1 < max2 - 1.0E-7D && max1 > min2 + 1.0E-7D;
    }

    /** The part of the move along one axis that keeps [min, max] out of [otherMin, otherMax]. */
    private static double clip(double min, double max, double otherMin, double otherMax, double move) {
        if (move > 0.0D && max <= otherMin + 1.0E-7D) {
            return Math.min(move, otherMin - max);
        }
        if (move < 0.0D && min >= otherMax - 1.0E-7D) {
            return Math.max(move, otherMax - min);
        }
        return move;
    }

    // Save and load

    /** saveWithoutId. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Keys differ from the game, which saves Pos, Motion and Rotation as lists and the UUID as
        // an int array.
        tag.m_128347_("PosX", x);
        tag.m_128347_("PosY", y);
        tag.m_128347_("PosZ", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128359_("UUID", uuid.toString());
        m_7380_(tag);
        return tag;
    }

    /** load. */
    public void m_20258_(CompoundTag tag) {
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        if (tag.m_128441_("UUID")) {
            uuid = UUID.fromString(tag.m_128461_("UUID"));
        }
        m_7378_(tag);
    }

    protected abstract void m_7380_(CompoundTag tag);

    protected abstract void m_7378_(CompoundTag tag);
}
