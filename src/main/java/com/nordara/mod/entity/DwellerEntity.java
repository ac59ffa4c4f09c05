/*
 * Defines a hostile monster that is given one of four behaviors at random: stalk-and-chase, peek,
 * crawl or stare. Where f_46443_ is false, each update counts down the attack, flee, crawl and
 * pounce timers. It then runs ordinary jump attacks and committed pounce dashes, breaks blocks in
 * its way, picks player targets, removes passive dwellers that lose contact with players and
 * pushes away from water, and finally publishes its state to the synced entries. The other side
 * only copies those entries into fields, and the GeckoLib controller reads them to choose looping
 * clips and one-shot transitions. Static helpers test whether a spawn point can path to a player,
 * keep per-player spawn alert cooldowns and append diagnostic lines to a log file.
 */
package com.nordara.mod.entity;

import com.nordara.mod.entity.ai.DwellerBreakObstacleGoal;
import com.nordara.mod.entity.ai.DwellerClimbGoal;
import com.nordara.mod.entity.ai.DwellerCrawlGoal;
import com.nordara.mod.entity.ai.DwellerFleeGoal;
import com.nordara.mod.entity.ai.DwellerMoveControl;
import com.nordara.mod.entity.ai.DwellerPeekGoal;
import com.nordara.mod.entity.ai.DwellerStalkChaseGoal;
import com.nordara.mod.entity.ai.DwellerStareGoal;
import com.nordara.mod.registry.SoundRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements GeoEntity so that registerControllers supplies the animations and
 * getAnimatableInstanceCache hands GeckoLib the per-instance cache.
 */
public class DwellerEntity extends Monster implements GeoEntity {

    /**
     * Created with this entity, so GeckoLib's animation state belongs to one dweller and is never
     * shared between instances.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Name of the only controller; triggerAttackAnimation must pass this exact name, or the
     * triggerable attack clips registered on it will not start.
     */
    private static final String CONTROLLER = "controller";
    /**
     * The three attack clip names are registered as triggerable animations and are also sent
     * through ATTACK_ANIMATION, so the ATTACKING branch of the controller can replay whichever one
     * was last triggered.
     */
    private static final String ATTACK_WALK = "attack_walk";
    private static final String ATTACK_RUN = "attack_run";
    private static final String JUMP_ATTACK = "jump_attack";
    /**
     * Clip names for the looping and transition animations chosen in registerControllers; the
     * names containing a slash are played once as transitions before a loop begins.
     */
    private static final String ANIM_IDLE = "idle";
    private static final String ANIM_IDLE_STARE = "idle2";
    private static final String ANIM_WALKING = "walking";
    private static final String ANIM_RUNNING = "running";
    private static final String ANIM_RUNNING_ALT = "running2";
    private static final String ANIM_WALK_TO_RUN = "walk_run";
    private static final String ANIM_CRAWLING = "crawling";
    private static final String ANIM_WALK_RUN_TO_CRAWL = "walk/run_crawl";
    private static final String ANIM_CRAWL_TO_WALK_RUN = "crawl_run/walk";
    private static final String ANIM_CLIMBING = "climbing";
    private static final String ANIM_WALK_RUN_TO_CLIMB = "walk/run_climb";
    private static final String ANIM_PEEKING = "peeking";
    private static final String ANIM_PEEKING_ALT = "peeking2";

    /**
     * Minimum length of the ATTACKING state after a melee swing. attackAnimationTicks is raised to
     * this value but never lowered, so a longer jump attack timer that is already running is kept.
     */
    private static final int ATTACK_ANIMATION_TICKS = 14;
    /**
     * Melee reach of 1.5 blocks. MELEE_ATTACK_REACH_SQR (2.25) is compared with squared distances,
     * so no square root is needed on each check.
     */
    public static final double MELEE_ATTACK_REACH = 1.5;
    public static final double MELEE_ATTACK_REACH_SQR = MELEE_ATTACK_REACH * MELEE_ATTACK_REACH;
    /**
     * A melee or jump attack target more than 3 blocks above or below the dweller's feet is
     * rejected, whatever the horizontal distance.
     */
    private static final double MELEE_MAX_VERTICAL_DELTA = 3.0;
    /**
     * Length of the jump attack window; tickJumpAttackDamage can land at most one hit while this
     * timer is above zero.
     */
    private static final int JUMP_ATTACK_ANIMATION_TICKS = 22;
    /**
     * An attack lands only if the body yaw is within 22.5 degrees of the target. Each facing check
     * first turns the body by up to 18 degrees, so a target 60 degrees off needs three checks: 60
     * to 42, then 24, then 6.
     */
    private static final float ATTACK_BODY_FACING_DEGREES = 22.5F;
    private static final float ATTACK_BODY_TURN_DEGREES = 18.0F;
    /**
     * Squared 3-block radius within which a jump attack deals its hit; its square root, 3, is also
     * added to both reach estimates.
     */
    private static final double JUMP_ATTACK_DAMAGE_REACH_SQR = 9.0;
    private static final double JUMP_ATTACK_MAX_VERTICAL_DELTA = 3.0;
    /**
     * Ordinary jump speed is distance times 0.12, clamped to 1.0..3.2. For example, 5 blocks gives
     * 0.6, raised to 1.0, and 30 blocks gives 3.6, cut to 3.2.
     */
    private static final double JUMP_ATTACK_MIN_HORIZONTAL_SPEED = 1.0;
    private static final double JUMP_ATTACK_MAX_HORIZONTAL_SPEED = 3.2;
    private static final double JUMP_ATTACK_HORIZONTAL_SPEED_SCALE = 0.12;
    /**
     * Vertical launch speed for an ordinary jump is 0.26 plus 0.05 per block the target stands
     * higher, capped at 0.36. A target 2 blocks up therefore already reaches the cap.
     */
    private static final double JUMP_ATTACK_BASE_VERTICAL_SPEED = 0.26;
    private static final double JUMP_ATTACK_MAX_VERTICAL_SPEED = 0.36;
    /**
     * Used only in canUseJumpAttack to estimate how far an ordinary jump travels; it has no effect
     * on the motion itself.
     */
    private static final double JUMP_ATTACK_ESTIMATED_AIR_TICKS = 10.0;
    /**
     * A committed pounce dash lasts 14 updates. The same number divides the vertical delta in
     * getStalkPounceVerticalSpeed and multiplies the speed in the pounce reach estimate.
     */
    private static final int STALK_POUNCE_DASH_TICKS = 14;
    /**
     * Limits for a pounce: at most 96 blocks of straight-line distance and at most 80 blocks of
     * height difference, both measured from the pounce eye point.
     */
    private static final double STALK_POUNCE_MAX_TOTAL_DISTANCE = 96.0;
    private static final double STALK_POUNCE_MAX_VERTICAL_DELTA = 80.0;
    /**
     * Pounce horizontal speed is distance times 0.16, clamped to 1.6..3.7, so any distance of 10
     * blocks or less uses 1.6.
     */
    private static final double STALK_POUNCE_MIN_HORIZONTAL_SPEED = 1.6;
    private static final double STALK_POUNCE_MAX_HORIZONTAL_SPEED = 3.7;
    private static final double STALK_POUNCE_HORIZONTAL_SPEED_SCALE = 0.16;
    /**
     * Pounce vertical speeds are clamped to -0.65..2.0, which lets a pounce dive downward as well
     * as leap upward.
     */
    private static final double STALK_POUNCE_BASE_VERTICAL_SPEED = 0.22;
    private static final double STALK_POUNCE_MAX_VERTICAL_SPEED = 2.0;
    private static final double STALK_POUNCE_MIN_VERTICAL_SPEED = -0.65;
    /**
     * Pounces aim 0.4 below the target's eye position instead of at its feet.
     */
    private static final double STALK_POUNCE_AIM_Y_OFFSET = -0.4;
    /**
     * During a dash the dweller has no collision until 3 updates remain or the aim point is within
     * 2.5 blocks. At that point collision returns, so it stops inside a valid space.
     */
    private static final int STALK_POUNCE_COLLISION_RESTORE_TICKS = 3;
    private static final double STALK_POUNCE_COLLISION_RESTORE_DISTANCE = 2.5;

    /**
     * Standing hitbox is 0.9 by 2.9; crawl mode keeps the 0.9 width and lowers the height to 1.95
     * with the eye at 1.25.
     */
    private static final float DWELLER_NORMAL_WIDTH = 0.9F;
    private static final float DWELLER_NORMAL_HEIGHT = 2.9F;
    private static final float DWELLER_CRAWL_HEIGHT = 1.95F;
    private static final float DWELLER_CRAWL_EYE_HEIGHT = 1.25F;
    /**
     * The pounce eye sits 0.55 above the feet, lower than the crawl eye. Pounce lane checks and
     * vertical deltas are measured from this point.
     */
    private static final float DWELLER_POUNCE_EYE_HEIGHT = 0.55F;
    private static final float DWELLER_STEP_UP_HEIGHT = 1.15F;
    /**
     * m_6118_ multiplies this value by m_20098_ and adds m_285755_.
     */
    private static final float DWELLER_JUMP_POWER = 0.34F;

    /**
     * Applied as a MULTIPLY_TOTAL modifier while chasing a valid player. The base movement value
     * of 0.35 becomes 0.35 × 1.35 = 0.4725.
     */
    private static final double CHASE_SPEED_BOOST = 0.35;
    /**
     * The player's view ray must pass within 0.42 blocks of an eye point to count as staring.
     * PEEK_EYE_SIDE_OFFSET spaces the side eye points 0.45 blocks out.
     */
    private static final double EYE_CONTACT_RADIUS = 0.42;
    private static final double PEEK_EYE_SIDE_OFFSET = 0.45;
    /**
     * Maximum yaw and pitch rates passed to the look control by lookAtCombatTarget.
     */
    private static final float COMBAT_LOOK_YAW = 15.0F;
    private static final float COMBAT_LOOK_PITCH = 20.0F;
    /**
     * At launch the body can turn up to 45 degrees toward the jump direction, more than the 18
     * degrees allowed by the facing checks.
     */
    private static final float JUMP_ATTACK_TURN_DEGREES = 45.0F;
    /**
     * Added to the remaining attack ticks by getAttackRecoveryTicks.
     */
    private static final int POST_ATTACK_RECOVERY_TICKS = 10;
    /**
     * After 200 consecutive updates on the same living player target, startFleeing runs. Fleeing
     * then lasts 100 updates before the dweller is discarded.
     */
    private static final int GIVE_UP_TARGET_TICKS = 20 * 10;
    private static final int FLEE_DURATION_TICKS = 20 * 5;

    /**
     * A PEEK or STARE dweller with no player contact for 200 consecutive updates is removed.
     * Contact means a valid player within 48 blocks (PEEK) or 64 blocks (STARE), or within 96
     * blocks with line of sight in either direction.
     */
    private static final int PASSIVE_NO_CONTACT_DESPAWN_TICKS = 20 * 10;
    private static final double PEEK_CONTACT_RANGE = 48.0;
    private static final double STARE_CONTACT_RANGE = 64.0;
    private static final double EXTENDED_VISUAL_CONTACT_RANGE = 96.0;

    /**
     * Forced crawl lasts 40 updates and is refreshed while low space remains ahead. A crawl ambush
     * spawn is placed 7 to 12 blocks behind the player.
     */
    private static final int FORCED_CRAWL_TICKS = 40;
    /**
     * The ambush sampler makes 18 attempts, moving from 12 blocks in to 7, each with up to ±0.625
     * blocks of sideways jitter.
     */
    private static final double CRAWL_SPAWN_AMBUSH_MIN_DISTANCE = 7.0;
    private static final double CRAWL_SPAWN_AMBUSH_MAX_DISTANCE = 12.0;
    private static final int CRAWL_SPAWN_AMBUSH_ATTEMPTS = 18;
    private static final double CRAWL_SPAWN_AMBUSH_SIDE_JITTER = 1.25;

    /**
     * Pathfinding reach passed when testing spawn paths. A path also counts as close enough if it
     * ends within 34 blocks of the player.
     */
    private static final int SPAWN_PATH_TARGET_REACH_BLOCKS = 32;
    /**
     * Every path node is checked for water within a horizontal radius of 4 and ±1 block
     * vertically: 49 columns × 3 layers = 147 lookups per node.
     */
    private static final int SPAWN_PATH_WATER_REJECT_RADIUS_BLOCKS = 4;
    private static final int SPAWN_PATH_WATER_REJECT_VERTICAL_BLOCKS = 1;

    /**
     * The water scan covers radius 5 and ±2 layers, which is 81 columns × 5 layers = 405 fluid
     * lookups per call.
     */
    private static final int WATER_AVOID_SCAN_RADIUS_BLOCKS = 5;
    private static final int WATER_AVOID_VERTICAL_BLOCKS = 2;
    /**
     * Horizontal push added to the motion each update while water avoidance is active.
     */
    private static final double WATER_AVOID_PUSH_SPEED = 0.18;
    /**
     * How far ahead of the feet, along the direction of travel, the water look-ahead point is
     * placed.
     */
    private static final double WATER_AHEAD_CHECK_DISTANCE = 1.4;

    /**
     * 512-block detection range, also set as the value of the last attribute in createAttributes.
     * The squared form, 262144, is used in the comparisons.
     */
    public static final double AGGRESSIVE_DETECTION_RANGE = 512.0;
    private static final double AGGRESSIVE_DETECTION_RANGE_SQR = AGGRESSIVE_DETECTION_RANGE * AGGRESSIVE_DETECTION_RANGE;

    /**
     * Every sound played through the m_5496_ override is scaled by 1.35. A call with volume 1.25
     * therefore plays at 1.6875.
     */
    private static final float SOUND_VOLUME_MULTIPLIER = 1.35F;
    public static final float ATTACK_SOUND_VOLUME_MULTIPLIER = 1.25F;

    /**
     * When enabled, logSpawnDecision appends one formatted line per event to this file, stamped
     * with local wall-clock time.
     */
    private static final boolean SPAWN_DIAGNOSTICS_ENABLED = true;
    private static final String SPAWN_DIAGNOSTICS_FILE = "logs/nordara-spawn-debug.log";
    private static final DateTimeFormatter SPAWN_DIAGNOSTICS_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Alerts go to a player at most once every 20 game ticks, unless bypassCooldown is set. The
     * ready value of -20 lets the first alert pass even at game time 0, since 0 - (-20) = 20.
     */
    private static final int SPAWN_ATTEMPT_ALERT_COOLDOWN_TICKS = 20;
    private static final long SPAWN_ATTEMPT_ALERT_READY_TICK = -SPAWN_ATTEMPT_ALERT_COOLDOWN_TICKS;
    /**
     * Values for dimensionsMode; only a change between them triggers m_6210_.
     */
    private static final int DIMENSIONS_NORMAL = 0;
    private static final int DIMENSIONS_CRAWL = 1;
    /**
     * Shared by every dweller and safe for concurrent use. A key present means alerts are on for
     * that player, and its value is the game time of the last alert sent.
     */
    private static final Map<UUID, Long> SPAWN_ATTEMPT_ALERT_PLAYERS = new ConcurrentHashMap<>();

    /**
     * Fixed id, so the chase modifier can be looked up and removed on any later update without
     * keeping a reference to it.
     */
    private static final UUID CHASE_SPEED_BOOST_ID = UUID.fromString("4d98c44f-48f3-45f7-99ce-75e870481a61");

    /**
     * Synced entries: STATE, BEHAVIOR_TYPE and RUN_TYPE carry enum ordinals or the run variant,
     * and ATTACK_ANIMATION carries the clip name to replay.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(DwellerEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BEHAVIOR_TYPE = SynchedEntityData.m_135353_(DwellerEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RUN_TYPE = SynchedEntityData.m_135353_(DwellerEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> ATTACK_ANIMATION = SynchedEntityData.m_135353_(DwellerEntity.class,
            EntityDataSerializers.f_135030_);

    /**
     * Ordinals are what gets synced, so both sides must use the same constant order. Saved data
     * stores the name instead.
     */
    public enum BehaviorType {STALK_CHASE, PEEK, CRAWL, STARE}

    /**
     * Published each update through STATE; the animation controller maps every constant to a clip.
     */
    public enum EntityState {IDLE, WALKING, RUNNING, CRAWLING, CLIMBING, PEEKING, ATTACKING, FLEEING, POUNCE_PREP}

    private BehaviorType behaviorType = BehaviorType.STALK_CHASE;
    private EntityState entityState = EntityState.IDLE;
    /**
     * Written only by the animation controller, which compares it with entityState to detect
     * transitions.
     */
    private EntityState previousState = EntityState.IDLE;
    private String attackAnimation = ATTACK_WALK;
    private boolean targetCreativePlayers;
    private boolean peekWatching;
    /**
     * Stays false until the constructor body runs. Dimension queries made earlier, including any
     * from the superclass constructor, therefore get normal size and skip collision tests on
     * uninitialized fields.
     */
    private boolean dimensionsReady;
    /**
     * Last mode applied through m_6210_, compared on each updateCrawlDimensions call to avoid
     * refreshing an unchanged size.
     */
    private int dimensionsMode = DIMENSIONS_NORMAL;
    /**
     * 0 or 1; chooses between the two run clips and the two peek clips.
     */
    private int runType;
    private int attackAnimationTicks;
    private int fleeTicks;
    private int forcedCrawlTicks;
    private int pouncePrepTicks;
    private int passiveNoContactTicks;
    private int targetTicks;
    /**
     * Identifies which player targetTicks is counting for; a different id resets the count to
     * zero.
     */
    private UUID trackedTargetId;
    /**
     * Set for the whole jump attack window. A null value ends both damage checks and the dash.
     */
    private LivingEntity jumpAttackTarget;
    private boolean jumpAttackDamaged;
    /**
     * True for committed pounces, which test a single line from the pounce eye. Ordinary jumps
     * test three lines instead.
     */
    private boolean jumpAttackUsesHeadLane;
    private int jumpAttackDashTicks;
    private double jumpAttackDashX;
    private double jumpAttackDashZ;
    private double jumpAttackDashSpeed;
    private double jumpAttackDashVerticalSpeed;
    /**
     * Aim point fixed at launch. When null, the dash recomputes the aim from the live target each
     * update.
     */
    private Vec3 jumpAttackDashTarget;
    /**
     * Mirrors f_19794_ while a dash runs; setPounceNoPhysics always writes both together.
     */
    private boolean pounceNoPhysics;

    /**
     * The behavior and run type are rolled only where f_46443_ is false and are written to the
     * synced entries; the other side takes them from sync in m_8119_. dimensionsReady is set
     * before the final updateCrawlDimensions, so a CRAWL dweller gets its low hitbox right away.
     */
    public DwellerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_274367_(DWELLER_STEP_UP_HEIGHT);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.f_21342_ = new DwellerMoveControl(this);
        this.dimensionsReady = true;

        if (!level.f_46443_) {
            this.behaviorType = this.selectBehavior();
            this.runType = this.f_19796_.m_188503_(2);
            this.f_19804_.m_135381_(BEHAVIOR_TYPE, this.behaviorType.ordinal());
            this.f_19804_.m_135381_(RUN_TYPE, this.runType);
        }

        this.updateCrawlDimensions();
    }

    /**
     * Registers defaults for the four synced entries. They match the field initializers, so both
     * sides start from IDLE, STALK_CHASE, run type 0 and ATTACK_WALK.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, EntityState.IDLE.ordinal());
        this.f_19804_.m_135372_(BEHAVIOR_TYPE, BehaviorType.STALK_CHASE.ordinal());
        this.f_19804_.m_135372_(RUN_TYPE, 0);
        this.f_19804_.m_135372_(ATTACK_ANIMATION, ATTACK_WALK);
    }

    /**
     * Order matters. Jump damage runs before the dash so a landed hit can clear the dash first.
     * updateEntityState runs before updateCrawlDimensions, which reads entityState. STATE is
     * written last so it carries this update's result.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();

        if (!this.m_9236_().f_46443_) {
            // Being in water ends the dweller at once. The early return keeps the rest of the
            // update from running on a removed entity.
            if (this.m_20072_()) {
                discardWithReason("water", "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT));
                return;
            }

            if (this.attackAnimationTicks > 0) {
                this.attackAnimationTicks--;
            }

            if (this.fleeTicks > 0) {
                this.fleeTicks--;

                // Fleeing never ends any other way: 100 updates after startFleeing the dweller is
                // discarded, since this is the only place fleeTicks counts down.
                if (this.fleeTicks == 0) {
                    discardWithReason("flee_finished", "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT));
                    return;
                }
            }

            this.tickJumpAttackDamage();
            this.tickJumpAttackDash();
            this.breakCollidingObstacles();
            this.updateAggressiveTarget();
            this.updatePassiveNoContactDespawn();
            // updatePassiveNoContactDespawn or a discard after a player kill may already have
            // removed the entity, so targeting, size and sync are skipped.
            if (this.m_213877_()) {
                return;
            }
            this.updateTargetGiveUpTimer();
            this.updateChaseSpeedBoost();
            this.updateForcedCrawl();
            this.updatePouncePrep();
            this.updateEntityState();
            this.updateCrawlDimensions();
            this.updateWaterAvoidance();
            this.f_19804_.m_135381_(STATE, this.entityState.ordinal());
        } else {
            // getSyncedEnum falls back to IDLE or STALK_CHASE for an out-of-range ordinal instead
            // of throwing. The size is then recomputed from the copied values.
            this.entityState = getSyncedEnum(EntityState.values(), this.f_19804_.m_135370_(STATE), EntityState.IDLE);
            this.behaviorType = getSyncedEnum(BehaviorType.values(), this.f_19804_.m_135370_(BEHAVIOR_TYPE),
                    BehaviorType.STALK_CHASE);
            this.runType = this.f_19804_.m_135370_(RUN_TYPE);
            this.attackAnimation = this.f_19804_.m_135370_(ATTACK_ANIMATION);
            this.updateCrawlDimensions();
        }
    }

    /**
     * After the superclass finishes, a CRAWL dweller tries to move behind the nearest player, and
     * the outcome is appended to the SPAWNED log line. updateAggressiveTarget runs at once, so a
     * target is set before the first update.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  SpawnGroupData spawnData, CompoundTag tag) {
        SpawnGroupData finalized = super.m_6518_(level, difficulty, spawnType, spawnData, tag);
        String crawlSpawnDetails = this.prepareCrawlSpawnAmbush(level.m_6018_());
        logSpawnDecision(level.m_6018_(), this.m_20183_(), spawnType, "SPAWNED", "finalize_spawn",
                "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT) + crawlSpawnDetails);
        this.updateAggressiveTarget();
        return finalized;
    }

    /**
     * Returns a suffix for the spawn log. It is empty for non-CRAWL behaviors; for CRAWL it
     * reports either an ambush placement or a fallback to STALK_CHASE.
     */
    private String prepareCrawlSpawnAmbush(ServerLevel level) {
        if (this.behaviorType != BehaviorType.CRAWL) {
            return "";
        }

        // Without a valid player within 512 blocks there is nothing to ambush, so the behavior
        // changes before any sampling happens.
        Player target = this.findNearestValidPlayer(AGGRESSIVE_DETECTION_RANGE);

        if (target == null) {
            this.setBehaviorType(BehaviorType.STALK_CHASE);
            return "; crawlSpawn=changed_to_stalk_chase reason=no_valid_player";
        }

        // Attempts run from the farthest distance to the nearest. The first safe spot wins; a
        // success moves the dweller, targets the player and forces a 40-update crawl.
        for (int attempt = 1; attempt <= CRAWL_SPAWN_AMBUSH_ATTEMPTS; attempt++) {
            BlockPos pos = this.sampleCrawlSpawnAmbushPosition(level, target, attempt);

            if (pos == null) {
                continue;
            }

            double x = pos.m_123341_() + 0.5D;
            double z = pos.m_123343_() + 0.5D;
            // The block position is centered before moving, so (10, 64, -3) becomes (10.5, 64,
            // -2.5).
            this.m_6021_(x, pos.m_123342_(), z);
            this.m_6710_(target);
            this.m_21561_(true);
            this.forceCrawlFor(FORCED_CRAWL_TICKS);

            return "; crawlSpawn=behind_player anchor=" + target.m_6302_() + " attempt=" + attempt + " distance=" +
                    String.format(Locale.ROOT, "%.1f", Math.sqrt(horizontalSpawnDistanceSqr(pos, target)));
        }

        this.setBehaviorType(BehaviorType.STALK_CHASE);
        return "; crawlSpawn=changed_to_stalk_chase anchor=" + target.m_6302_()
                + " reason=no_safe_behind_space attempts=" + CRAWL_SPAWN_AMBUSH_ATTEMPTS;
    }

    /**
     * Builds one candidate behind the player for a given attempt. The distance falls by (12 - 7) /
     * 17 ≈ 0.294 per attempt: attempt 1 is 12.0, attempt 2 about 11.71 and attempt 18 is 7.0. A
     * random sideways offset and up to five heights are then tried.
     */
    private BlockPos sampleCrawlSpawnAmbushPosition(ServerLevel level, Player target, int attempt) {
        Vec3 view = target.m_20252_(1.0F);
        Vec3 horizontalView = new Vec3(view.f_82479_, 0.0D, view.f_82481_);

        // A player looking straight up or down has no horizontal view, so every attempt returns
        // null and the caller falls back to STALK_CHASE.
        if (horizontalView.m_82556_() < 0.0001D) {
            return null;
        }

        Vec3 behind = horizontalView.m_82541_().m_82490_(-1.0D);
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);
        // Math.max keeps the divisor at least 1 if CRAWL_SPAWN_AMBUSH_ATTEMPTS is ever set to 1.
        double distanceStep = (CRAWL_SPAWN_AMBUSH_MAX_DISTANCE - CRAWL_SPAWN_AMBUSH_MIN_DISTANCE)
                / Math.max(1, CRAWL_SPAWN_AMBUSH_ATTEMPTS - 1);
        double distance = CRAWL_SPAWN_AMBUSH_MAX_DISTANCE - (attempt - 1) * distanceStep;
        // Uniform offset in [-0.625, 0.625) along the axis perpendicular to "behind".
        double sideOffset = (this.f_19796_.m_188500_() - 0.5D) * CRAWL_SPAWN_AMBUSH_SIDE_JITTER;
        Vec3 candidate = target.m_20182_()
                .m_82549_(behind.m_82490_(distance))
                .m_82549_(side.m_82490_(sideOffset));
        BlockPos base = BlockPos.m_274561_(candidate.f_82479_, target.m_20186_(), candidate.f_82481_);

        // Heights are tried from 2 below the player's feet level to 2 above, and the lowest safe
        // one is returned.
        for (int yOffset = -2; yOffset <= 2; yOffset++) {
            BlockPos pos = base.m_6630_(yOffset);

            if (this.isSafeCrawlSpawnAmbushPosition(level, pos, target)) {
                return pos;
            }
        }

        return null;
    }

    /**
     * Checks in turn: m_46805_ for the position, a floor that passes m_60783_ on its UP face, and
     * two blocks with empty collision and no fluid. Then a horizontal distance of 7 to 12 blocks,
     * a spot behind the player's view, and a free crawl-sized box.
     */
    private boolean isSafeCrawlSpawnAmbushPosition(ServerLevel level, BlockPos pos, Player target) {
        if (!level.m_46805_(pos)) {
            return false;
        }

        BlockPos below = pos.m_7495_();

        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
            return false;
        }

        for (int height = 0; height < 2; height++) {
            BlockPos check = pos.m_6630_(height);
            BlockState state = level.m_8055_(check);

            if (!state.m_60812_(level, check).m_83281_() || !state.m_60819_().m_76178_()) {
                return false;
            }
        }

        double x = pos.m_123341_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        double dx = x - target.m_20185_();
        double dz = z - target.m_20189_();
        double distanceSqr = dx * dx + dz * dz;

        // Compared as squares, so the accepted band is 49 to 144.
        if (distanceSqr < CRAWL_SPAWN_AMBUSH_MIN_DISTANCE * CRAWL_SPAWN_AMBUSH_MIN_DISTANCE
                || distanceSqr > CRAWL_SPAWN_AMBUSH_MAX_DISTANCE * CRAWL_SPAWN_AMBUSH_MAX_DISTANCE) {
            return false;
        }

        Vec3 view = target.m_20252_(1.0F);
        Vec3 horizontalView = new Vec3(view.f_82479_, 0.0D, view.f_82481_);
        Vec3 toCandidate = new Vec3(dx, 0.0D, dz);

        if (horizontalView.m_82556_() < 0.0001D || toCandidate.m_82556_() < 0.0001D) {
            return false;
        }

        // The dot product of the view direction and the direction to the candidate must be at most
        // -0.65. That places the spot within about 49.5 degrees of directly behind the player.
        if (horizontalView.m_82541_().m_82526_(toCandidate.m_82541_()) > -0.65D) {
            return false;
        }

        // Only this final test uses the full crawl height of 1.95; the loop above checked two
        // whole blocks.
        EntityDimensions crawlDimensions = EntityDimensions.m_20395_(DWELLER_NORMAL_WIDTH, DWELLER_CRAWL_HEIGHT);
        AABB box = crawlDimensions.m_20384_(x, pos.m_123342_(), z).m_82406_(0.000001D);
        return level.m_45756_(this, box);
    }

    /**
     * States are chosen by priority: attacking, fleeing, pounce prep, climbing (f_19862_ set while
     * m_20096_ is false), moving, peeking, then crawling or idle. A stationary crawler stays
     * CRAWLING, and the controller shows the idle clip for it.
     */
    private void updateEntityState() {
        if (this.attackAnimationTicks > 0) {
            this.entityState = EntityState.ATTACKING;
        } else if (this.isFleeing()) {
            this.entityState = EntityState.FLEEING;
        } else if (this.pouncePrepTicks > 0) {
            this.entityState = EntityState.POUNCE_PREP;
        } else if (this.f_19862_ && !this.m_20096_()) {
            this.entityState = EntityState.CLIMBING;
        } else if (this.isMoving()) {
            if (this.isCrawlingForNavigation()) {
                this.entityState = EntityState.CRAWLING;
            } else {
                // While moving and not crawling, a motion value above 0.05 counts as RUNNING and
                // anything lower as WALKING.
                double speed = this.m_20184_().m_165925_();
                this.entityState = speed > 0.05D ? EntityState.RUNNING : EntityState.WALKING;
            }
        } else if (this.peekWatching && this.behaviorType == BehaviorType.PEEK) {
            this.entityState = EntityState.PEEKING;
        } else if (this.isCrawlingForNavigation()) {
            this.entityState = EntityState.CRAWLING;
        } else {
            this.entityState = EntityState.IDLE;
        }

    }

    private BehaviorType selectBehavior() {
        return selectRandomBehavior(this.f_19796_);
    }

    /**
     * Weights: 66% STALK_CHASE, 5% PEEK, 19% CRAWL, 10% STARE. A roll of 0.70 gives 70.0, which
     * falls in the 66–71 band and selects PEEK.
     */
    public static BehaviorType selectRandomBehavior(RandomSource random) {
        float rand = random.m_188501_() * 100.0F;
        if (rand < 66.0F) {
            return BehaviorType.STALK_CHASE;
        } else if (rand < 71.0F) {
            return BehaviorType.PEEK;
        } else if (rand < 90.0F) {
            return BehaviorType.CRAWL;
        } else {
            return BehaviorType.STARE;
        }
    }

    public BehaviorType getBehaviorType() {
        return this.behaviorType;
    }

    /**
     * Resets the no-contact timer, so a dweller switched to a passive behavior gets the full 200
     * updates. peekWatching is cleared for anything but PEEK, and the size is recomputed because
     * CRAWL forces the crawl hitbox.
     */
    public void setBehaviorType(BehaviorType behaviorType) {
        this.behaviorType = behaviorType;
        this.passiveNoContactTicks = 0;
        if (behaviorType != BehaviorType.PEEK) {
            this.peekWatching = false;
        }

        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(BEHAVIOR_TYPE, behaviorType.ordinal());
        }

        this.updateCrawlDimensions();
    }

    public void setPeekWatching(boolean peekWatching) {
        this.peekWatching = peekWatching;
    }

    /**
     * STALK_CHASE and CRAWL pick targets and break obstacles; PEEK and STARE only watch and are
     * subject to the no-contact despawn.
     */
    public boolean isAggressiveBehavior() {
        return this.behaviorType == BehaviorType.STALK_CHASE || this.behaviorType == BehaviorType.CRAWL;
    }

    /**
     * True for the CRAWL behavior, while forced crawl runs, or when the standing hitbox does not
     * fit at the current position. The fit test runs only once dimensionsReady is set.
     */
    public boolean isCrawlingForNavigation() {
        return this.behaviorType == BehaviorType.CRAWL || this.forcedCrawlTicks > 0
                || this.dimensionsReady && !this.hasStandingRoomAtCurrentPosition();
    }

    private boolean isPassiveBehavior() {
        return this.behaviorType == BehaviorType.PEEK || this.behaviorType == BehaviorType.STARE;
    }

    public boolean isFleeing() {
        return this.fleeTicks > 0;
    }

    /**
     * Needs both the stored target and a running timer. A melee swing keeps the timer but clears
     * jumpAttackTarget, so it does not count as a jump attack.
     */
    public boolean isJumpAttackInProgress() {
        return this.jumpAttackTarget != null && this.attackAnimationTicks > 0;
    }

    /**
     * Returns false for a null target, a dweller that already crawls by behavior, or a fleeing
     * one. Otherwise it returns true only when low space lies at either end or on the way, and
     * then sets the crawl timer to at least 40.
     */
    public boolean tryStartForcedCrawl(LivingEntity target) {
        if (target == null || this.behaviorType == BehaviorType.CRAWL || this.isFleeing()) {
            return false;
        }

        if (!this.shouldCrawlToward(target)) {
            return false;
        }

        this.forceCrawlFor(FORCED_CRAWL_TICKS);
        return true;
    }

    /**
     * Only lengthens the timer: 25 remaining with a request of 40 becomes 40, while 60 remaining
     * stays 60.
     */
    public void forceCrawlFor(int ticks) {
        this.forcedCrawlTicks = Math.max(this.forcedCrawlTicks, ticks);
        this.updateCrawlDimensions();
    }

    /**
     * Sets and publishes CRAWLING immediately, so the animation changes before the next update
     * recomputes the state.
     */
    public void forceCrawlPoseFor(int ticks) {
        this.forceCrawlFor(ticks);
        this.entityState = EntityState.CRAWLING;
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(STATE, EntityState.CRAWLING.ordinal());
        }
    }

    /**
     * Crawl lasts 2 updates longer than the prep, so the low hitbox outlasts POUNCE_PREP and does
     * not pop up between prep and launch. STATE is published at once.
     */
    public void beginPouncePrep(int ticks) {
        this.pouncePrepTicks = Math.max(this.pouncePrepTicks, ticks);
        this.forceCrawlFor(ticks + 2);
        this.entityState = EntityState.POUNCE_PREP;
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(STATE, EntityState.POUNCE_PREP.ordinal());
        }
    }

    /**
     * Same effect as beginPouncePrep; because of the Math.max calls, repeated calls can extend an
     * ongoing prep but never shorten it.
     */
    public void holdPouncePrep(int ticks) {
        this.pouncePrepTicks = Math.max(this.pouncePrepTicks, ticks);
        this.forceCrawlFor(ticks + 2);
        this.entityState = EntityState.POUNCE_PREP;
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(STATE, EntityState.POUNCE_PREP.ordinal());
        }
    }

    /**
     * Runs once, and only where f_46443_ is false. It clears every combat timer, the target,
     * navigation, the dash and the speed boost, then publishes FLEEING and logs the change. The
     * flee sound plays at 1.35 after the volume override.
     */
    public void startFleeing() {
        if (this.m_9236_().f_46443_ || this.isFleeing()) {
            return;
        }

        this.fleeTicks = FLEE_DURATION_TICKS;
        this.attackAnimationTicks = 0;
        this.peekWatching = false;
        this.forcedCrawlTicks = 0;
        this.pouncePrepTicks = 0;
        this.targetTicks = 0;
        this.trackedTargetId = null;
        this.jumpAttackTarget = null;
        this.jumpAttackDamaged = false;
        this.jumpAttackUsesHeadLane = false;
        this.m_6710_(null);
        this.m_21561_(false);
        this.m_21573_().m_26573_();
        this.clearJumpAttackDash();
        this.removeChaseSpeedBoost();
        this.updateCrawlDimensions();
        this.f_19804_.m_135381_(STATE, EntityState.FLEEING.ordinal());
        this.logLifecycle("start_fleeing", "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT));
        this.m_5496_(SoundRegistry.FLEE_1.get(), 1.0F, 1.0F);
    }

    /**
     * Ordinary jump: checks three sight lines to the live target's position and uses no dash.
     */
    public boolean performJumpAttack(Entity target) {
        return this.performJumpAttack(target, false);
    }

    /**
     * Committed pounce: checks a single line from the pounce eye and then runs a 14-update dash.
     * The overload taking a position fixes the aim point; otherwise the target's eye minus 0.4 is
     * used.
     */
    public boolean performStalkPounceAttack(Entity target) {
        return this.performJumpAttack(target, true, null);
    }

    public boolean performStalkPounceAttack(Entity target, Vec3 targetPosition) {
        return this.performJumpAttack(target, true, targetPosition);
    }

    private boolean performJumpAttack(Entity target, boolean committedDash) {
        return this.performJumpAttack(target, committedDash, null);
    }

    /**
     * Returns false without any effect for a dead or non-living target or a blocked lane. The
     * facing check may turn the body before it fails. On success it triggers the jump clip, stops
     * navigation, records the target and sets a launch velocity.
     */
    private boolean performJumpAttack(Entity target, boolean committedDash, Vec3 targetPosition) {
        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.m_6084_()) {
            return false;
        }

        if (!(committedDash ? this.canUseStalkPounceLane(targetPosition, livingTarget) : this.hasClearJumpAttackLane(livingTarget))) {
            return false;
        }

        Vec3 pounceTargetPosition = committedDash
                ? this.getResolvedStalkPounceTargetPosition(livingTarget, targetPosition)
                : livingTarget.m_20182_();

        // The facing checks turn the body by up to 18 degrees even when they fail, so repeated
        // attempts bring the body around until one passes.
        if (!(committedDash ? this.faceTargetPositionForAttack(pounceTargetPosition) : this.faceTargetForAttack(livingTarget))) {
            return false;
        }

        if (!this.m_9236_().f_46443_) {
            this.triggerAttackAnimation(JUMP_ATTACK, JUMP_ATTACK_ANIMATION_TICKS);
        }

        // Prep ends at launch; the extra forced-crawl ticks keep the low hitbox for two more
        // updates.
        this.pouncePrepTicks = 0;
        this.m_21573_().m_26573_();
        this.jumpAttackTarget = livingTarget;
        this.jumpAttackDamaged = false;
        this.jumpAttackUsesHeadLane = committedDash;
        this.jumpAttackDashTarget = committedDash ? pounceTargetPosition : null;

        Vec3 direction = committedDash
                ? new Vec3(pounceTargetPosition.f_82479_ - this.m_20185_(), 0.0D, pounceTargetPosition.f_82481_ - this.m_20189_())
                : new Vec3(target.m_20185_() - this.m_20185_(), 0.0D,
                target.m_20189_() - this.m_20189_());
        if (direction.m_82556_() > 0.0001D) {
            this.turnTowardDirection(direction, JUMP_ATTACK_TURN_DEGREES, false);
            double horizontalDistance = Math.sqrt(direction.m_82556_());
            // For example, an ordinary jump at a target 10 blocks away uses 1.2, while a committed
            // pounce at 20 blocks uses 3.2.
            double horizontalSpeed = committedDash
                    ? this.getStalkPounceHorizontalSpeed(horizontalDistance)
                    : this.getJumpAttackHorizontalSpeed(horizontalDistance);
            double verticalSpeed = committedDash
                    ? this.getStalkPounceVerticalSpeed(pounceTargetPosition)
                    : this.getJumpAttackVerticalSpeed(livingTarget);
            Vec3 dashDirection = direction.m_82541_();
            Vec3 lunge = dashDirection.m_82490_(horizontalSpeed);
            // An upward motion already larger than the computed launch is kept instead of being
            // lowered.
            this.m_20334_(lunge.f_82479_, Math.max(this.m_20184_().f_82480_, verticalSpeed), lunge.f_82481_);
            if (committedDash) {
                this.startJumpAttackDash(dashDirection, horizontalSpeed, verticalSpeed);
            } else {
                this.clearJumpAttackDash();
            }
        } else if (committedDash) {
            double verticalSpeed = this.getStalkPounceVerticalSpeed(pounceTargetPosition);
            this.m_20334_(0.0D, verticalSpeed, 0.0D);
            this.startJumpAttackDash(Vec3.f_82478_, 0.0D, verticalSpeed);
        } else {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, JUMP_ATTACK_BASE_VERTICAL_SPEED, 0.0D));
            this.clearJumpAttackDash();
        }
        this.f_19812_ = true;
        return true;
    }

    /**
     * Accepts a target whose horizontal distance lies in the given band, within 3 blocks
     * vertically and within estimated reach. It also needs three clear lines and facing. Reach is
     * speed × 10 + 3, so it passes at any distance up to 35, where the speed cap of 3.2 gives 3.2
     * × 10 + 3 = 35.
     */
    public boolean canUseJumpAttack(LivingEntity target, double minHorizontalDistance, double maxHorizontalDistance) {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        double horizontalDistanceSqr = this.horizontalDistanceToSqr(target);

        if (horizontalDistanceSqr < minHorizontalDistance * minHorizontalDistance
                || horizontalDistanceSqr > maxHorizontalDistance * maxHorizontalDistance) {
            return false;
        }

        double verticalDelta = target.m_20186_() - this.m_20186_();

        if (Math.abs(verticalDelta) > JUMP_ATTACK_MAX_VERTICAL_DELTA) {
            return false;
        }

        double horizontalDistance = Math.sqrt(horizontalDistanceSqr);
        // At 10 blocks: speed 1.2, reach 1.2 × 10 + 3 = 15, so 10 passes.
        double estimatedReach = this.getJumpAttackHorizontalSpeed(horizontalDistance) * JUMP_ATTACK_ESTIMATED_AIR_TICKS
                + Math.sqrt(JUMP_ATTACK_DAMAGE_REACH_SQR);

        return horizontalDistance <= estimatedReach
                && this.hasClearJumpAttackLane(target)
                && this.faceTargetForAttack(target);
    }

    public boolean canUseStalkPounceAttack(LivingEntity target, double minHorizontalDistance, double maxHorizontalDistance) {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        return this.canUseStalkPounceAttackTo(this.getStalkPounceTargetPosition(target), minHorizontalDistance, maxHorizontalDistance);
    }

    /**
     * The maximum is compared with the horizontal distance, but the minimum is compared with the
     * full 3D distance from the pounce eye. Reach is speed × 14 + 3; with the 3.7 cap, targets
     * more than 54.8 blocks away horizontally fail even inside the 96-block limit.
     */
    public boolean canUseStalkPounceAttackTo(Vec3 targetPosition, double minHorizontalDistance, double maxHorizontalDistance) {
        if (targetPosition == null) {
            return false;
        }

        double horizontalDistanceSqr = this.horizontalDistanceToSqr(targetPosition);

        if (horizontalDistanceSqr > maxHorizontalDistance * maxHorizontalDistance) {
            return false;
        }

        // The vertical delta runs from feet + 0.55 to the aim point, not between feet positions.
        double verticalDelta = targetPosition.f_82480_ - this.getPounceEyePosition().f_82480_;
        double totalDistanceSqr = horizontalDistanceSqr + verticalDelta * verticalDelta;

        if (Math.abs(verticalDelta) > STALK_POUNCE_MAX_VERTICAL_DELTA
                || totalDistanceSqr < minHorizontalDistance * minHorizontalDistance
                || totalDistanceSqr > STALK_POUNCE_MAX_TOTAL_DISTANCE * STALK_POUNCE_MAX_TOTAL_DISTANCE) {
            return false;
        }

        double horizontalDistance = Math.sqrt(horizontalDistanceSqr);
        // At 20 blocks: speed 3.2, reach 3.2 × 14 + 3 = 47.8, so 20 passes.
        double estimatedReach = this.getStalkPounceHorizontalSpeed(horizontalDistance) * STALK_POUNCE_DASH_TICKS
                + Math.sqrt(JUMP_ATTACK_DAMAGE_REACH_SQR);

        return horizontalDistance <= estimatedReach
                && this.hasClearStalkPounceLaneTo(targetPosition)
                && this.faceTargetPositionForAttack(targetPosition);
    }

    /**
     * Needs three clear block lines, from eye to eye, from 55% body height to 55% body height, and
     * from 0.35 above the feet to the same point on the target. Fluids and entities are ignored.
     */
    public boolean hasClearJumpAttackLane(LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        // The feet and body points are computed from the target's own height, so small and tall
        // targets are both sampled at matching parts.
        Vec3 targetFeet = target.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 targetBody = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        Vec3 targetEye = target.m_146892_();

        return this.hasClearBlockLine(this.m_146892_(), targetEye)
                && this.hasClearBlockLine(this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.55D, 0.0D), targetBody)
                && this.hasClearBlockLine(this.m_20182_().m_82520_(0.0D, 0.35D, 0.0D), targetFeet);
    }

    public boolean hasClearStalkPounceLane(LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        return this.hasClearStalkPounceLaneTo(this.getStalkPounceTargetPosition(target));
    }

    /**
     * A single block line from the pounce eye; a null position counts as blocked.
     */
    public boolean hasClearStalkPounceLaneTo(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        return this.hasClearBlockLine(this.getPounceEyePosition(), targetPosition);
    }

    /**
     * Both overloads ignore height and return squared distance.
     */
    public double horizontalDistanceToSqr(Entity target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        return dx * dx + dz * dz;
    }

    public double horizontalDistanceToSqr(Vec3 targetPosition) {
        double dx = targetPosition.f_82479_ - this.m_20185_();
        double dz = targetPosition.f_82481_ - this.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Standing within 1.25 blocks of height counts as the same level.
     */
    public boolean isSameYLevel(Entity target) {
        return Math.abs(target.m_20186_() - this.m_20186_()) <= 1.25D;
    }

    /**
     * Checks run in order: reach, then line of sight (m_142582_), then facing. Because of
     * short-circuiting the body only turns once the first two checks pass.
     */
    public boolean canUseMeleeAttack(LivingEntity target, double reachSqr) {
        return this.isWithinMeleeReach(target, reachSqr) && this.m_142582_(target) && this.faceTargetForAttack(target);
    }

    /**
     * Uses the 3D squared distance from m_20280_, so reachSqr must be given as a square, for
     * example MELEE_ATTACK_REACH_SQR.
     */
    public boolean isWithinMeleeReach(LivingEntity target, double reachSqr) {
        return target != null
                && target.m_6084_()
                && Math.abs(target.m_20186_() - this.m_20186_()) <= MELEE_MAX_VERTICAL_DELTA
                && this.m_20280_(target) <= reachSqr;
    }

    /**
     * Stops navigation and zeroes horizontal motion while keeping the vertical part, then aims the
     * head and turns the body by up to 35 degrees.
     */
    public void holdMeleePosition(LivingEntity target) {
        this.m_21573_().m_26573_();
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        this.lookAtCombatTarget(target);
        this.faceHorizontalDirection(this.horizontalDirectionTo(target), 35.0F);
    }

    /**
     * Sets horizontal velocity straight at the target without pathfinding. If the two overlap, it
     * moves along its own look direction. A direction that water adjustment cancels leaves it
     * standing with only vertical motion.
     */
    public void moveDirectlyToward(LivingEntity target, double speed) {
        if (target == null) {
            return;
        }

        Vec3 direction = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());

        if (direction.m_82556_() < 0.0001D) {
            Vec3 look = this.m_20154_();
            direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        }

        if (direction.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 adjustedDirection = this.adjustDirectionAwayFromWater(direction.m_82541_());

        if (adjustedDirection.m_82556_() < 0.0001D) {
            this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
            return;
        }

        Vec3 horizontal = adjustedDirection.m_82541_().m_82490_(speed);
        this.m_20334_(horizontal.f_82479_, this.m_20184_().f_82480_, horizontal.f_82481_);
        this.f_19812_ = true;
    }

    /**
     * Returns the direction unchanged unless there is water within 1 block of a point 1.4 blocks
     * ahead. In that case it adds the normalized away vector times 1.6; heading east (1, 0, 0)
     * with water pushing west gives (-0.6, 0, 0), so the caller turns around. The check is skipped
     * while f_19794_ is set during a dash.
     */
    private Vec3 adjustDirectionAwayFromWater(Vec3 direction) {
        if (this.m_9236_().f_46443_ || this.f_19794_ || direction.m_82556_() < 0.0001D) {
            return direction;
        }

        Vec3 ahead = this.m_20182_().m_82549_(direction.m_82490_(WATER_AHEAD_CHECK_DISTANCE));

        if (!this.hasWaterNear(BlockPos.m_274446_(ahead), 1, 1)) {
            return direction;
        }

        Vec3 away = this.findNearbyWaterAvoidanceVector(WATER_AVOID_SCAN_RADIUS_BLOCKS, WATER_AVOID_VERTICAL_BLOCKS);

        // Water ahead but no net push found, for example with water on all sides: a zero vector
        // tells the caller to stop.
        if (away.m_82556_() < 0.0001D) {
            return Vec3.f_82478_;
        }

        return direction.m_82549_(away.m_82490_(1.6D));
    }

    /**
     * Deals at most one hit per jump. Damage requires a distance within 3 blocks, a clear lane of
     * the kind the jump started with, and body yaw within 22.5 degrees. It checks again on every
     * update until the window ends.
     */
    private void tickJumpAttackDamage() {
        if (this.jumpAttackTarget == null) {
            return;
        }

        // Ending the window, the target's death or fleeing clears all jump and dash state, so the
        // stale target never takes a hit later.
        if (this.attackAnimationTicks <= 0 || !this.jumpAttackTarget.m_6084_() || this.isFleeing()) {
            this.jumpAttackTarget = null;
            this.jumpAttackDamaged = false;
            this.jumpAttackUsesHeadLane = false;
            this.jumpAttackDashTarget = null;
            this.clearJumpAttackDash();
            return;
        }

        boolean hasClearLane = this.jumpAttackUsesHeadLane
                ? this.hasClearStalkPounceLane(this.jumpAttackTarget)
                : this.hasClearJumpAttackLane(this.jumpAttackTarget);

        if (this.jumpAttackDamaged
                || this.m_20280_(this.jumpAttackTarget) > JUMP_ATTACK_DAMAGE_REACH_SQR
                || !hasClearLane
                || !this.isBodyFacingTarget(this.jumpAttackTarget, ATTACK_BODY_FACING_DEGREES)) {
            return;
        }

        // Calls the superclass attack directly. This class's own override would demand 1.5-block
        // melee reach, start a melee clip and clear the jump state.
        boolean hurt = super.m_7327_(this.jumpAttackTarget);
        // Marked even when the hit did not apply, so a blocked hit is not retried on later updates
        // of the same jump.
        this.jumpAttackDamaged = true;

        // A landed hit ends the dash at once and restores collision.
        if (hurt) {
            this.clearJumpAttackDash();
        }

        this.discardAfterPlayerKill(this.jumpAttackTarget, hurt);
    }

    /**
     * Each update moves the dweller toward the aim point with collision off, turning collision
     * back on for the last 3 updates or within 2.5 blocks. Once collision is back, a horizontal
     * collision that breaks nothing ends the dash. Direction is recomputed each update, and the
     * stored direction is used when the aim point is straight above.
     */
    private void tickJumpAttackDash() {
        // Runs every update, even with no dash, so f_19794_ is cleared if the dash ended without
        // going through clearJumpAttackDash.
        if (this.jumpAttackDashTicks <= 0) {
            this.setPounceNoPhysics(false);
            return;
        }

        if (this.jumpAttackTarget == null || !this.jumpAttackTarget.m_6084_() || this.attackAnimationTicks <= 0 || this.isFleeing()) {
            this.clearJumpAttackDash();
            return;
        }

        // Fixed aim point from launch when there is one; otherwise the live target's eye minus
        // 0.4.
        Vec3 dashTargetPosition = this.jumpAttackDashTarget != null
                ? this.jumpAttackDashTarget
                : this.getStalkPounceTargetPosition(this.jumpAttackTarget);
        Vec3 toTarget = new Vec3(dashTargetPosition.f_82479_ - this.m_20185_(), 0.0D,
                dashTargetPosition.f_82481_
                        - this.m_20189_());
        double remainingDistance = Math.sqrt(toTarget.m_82556_());
        boolean restoreCollision = this.jumpAttackDashTicks <= STALK_POUNCE_COLLISION_RESTORE_TICKS
                || remainingDistance <= STALK_POUNCE_COLLISION_RESTORE_DISTANCE;
        this.setPounceNoPhysics(!restoreCollision);
        // Block breaking is tried only when collision is back and a horizontal collision happened;
        // a successful break lets the dash continue.
        boolean brokeCollisionObstacle = restoreCollision && this.f_19862_ && this.breakCollidingObstacles();

        if (restoreCollision && this.f_19862_ && !brokeCollisionObstacle) {
            this.clearJumpAttackDash();
            return;
        }

        double verticalDelta = dashTargetPosition.f_82480_ - this.getPounceEyePosition().f_82480_;
        Vec3 dashDirection = toTarget.m_82556_() > 0.0001D ? toTarget.m_82541_()
                : new Vec3(this.jumpAttackDashX, 0.0D, this.jumpAttackDashZ);
        boolean hasHorizontalDash = dashDirection.m_82556_() >= 0.0001D;

        // No horizontal component and less than 0.75 blocks of height left: the dash has arrived
        // and ends.
        if (!hasHorizontalDash && Math.abs(verticalDelta) < 0.75D) {
            this.clearJumpAttackDash();
            return;
        }

        if (hasHorizontalDash) {
            this.jumpAttackDashX = dashDirection.f_82479_;
            this.jumpAttackDashZ = dashDirection.f_82481_;
        }

        // Slows as it closes in but never drops below 0.9 or above the launch speed. With 4 blocks
        // left and a launch speed of 3.2 it moves at 1.8; with 1 block left it moves at 0.9.
        double speed = hasHorizontalDash ? Math.min(this.jumpAttackDashSpeed, Math.max(0.9D, remainingDistance * 0.45D)) : 0.0D;
        // Vertical motion is recomputed from the remaining height each update instead of following
        // an arc.
        double verticalSpeed = this.getDashVerticalCorrection(dashTargetPosition);
        double xSpeed = hasHorizontalDash ? dashDirection.f_82479_ * speed : 0.0D;
        double zSpeed = hasHorizontalDash ? dashDirection.f_82481_ * speed : 0.0D;

        this.m_20334_(xSpeed, verticalSpeed, zSpeed);
        this.f_19812_ = true;
        this.jumpAttackDashTicks--;
        if (this.jumpAttackDashTicks <= 0) {
            this.setPounceNoPhysics(false);
        }
    }

    /**
     * Turns the horizontal distance to an ordinary jump target into a speed using the clamps
     * described for JUMP_ATTACK_MIN_HORIZONTAL_SPEED.
     */
    private double getJumpAttackHorizontalSpeed(double horizontalDistance) {
        return Mth.m_14008_(horizontalDistance * JUMP_ATTACK_HORIZONTAL_SPEED_SCALE,
                JUMP_ATTACK_MIN_HORIZONTAL_SPEED, JUMP_ATTACK_MAX_HORIZONTAL_SPEED);
    }

    private double getStalkPounceHorizontalSpeed(double horizontalDistance) {
        return Mth.m_14008_(horizontalDistance * STALK_POUNCE_HORIZONTAL_SPEED_SCALE,
                STALK_POUNCE_MIN_HORIZONTAL_SPEED, STALK_POUNCE_MAX_HORIZONTAL_SPEED);
    }

    /**
     * Only targets above the dweller raise the launch; a lower target still gets the base 0.26.
     */
    private double getJumpAttackVerticalSpeed(LivingEntity target) {
        double upwardDelta = Math.max(0.0D, target.m_20186_() - this.m_20186_());
        return Math.min(JUMP_ATTACK_MAX_VERTICAL_SPEED, JUMP_ATTACK_BASE_VERTICAL_SPEED + upwardDelta * 0.05D);
    }

    private double getStalkPounceVerticalSpeed(LivingEntity target) {
        return this.getStalkPounceVerticalSpeed(this.getStalkPounceTargetPosition(target));
    }

    /**
     * Height delta divided by 14 plus 0.56, then clamped. A target 7 blocks up gives 1.06, level
     * gives 0.56, 14 blocks down gives -0.44, and 28 blocks down gives -1.44, raised to -0.65.
     */
    private double getStalkPounceVerticalSpeed(Vec3 targetPosition) {
        double verticalDelta = targetPosition.f_82480_ - this.getPounceEyePosition().f_82480_;
        double speed = verticalDelta / STALK_POUNCE_DASH_TICKS + 0.56D;

        if (verticalDelta >= 0.0D) {
            speed = Math.max(STALK_POUNCE_BASE_VERTICAL_SPEED, speed);
        }

        return Mth.m_14008_(speed, STALK_POUNCE_MIN_VERTICAL_SPEED, STALK_POUNCE_MAX_VERTICAL_SPEED);
    }

    private double getDashVerticalCorrection(LivingEntity target) {
        return this.getDashVerticalCorrection(this.getStalkPounceTargetPosition(target));
    }

    /**
     * Proportional correction of delta × 0.18 + 0.08. When the aim point is more than 1 block
     * above, it is held at least at the launch vertical speed, capped at 2.0: a delta of 2 gives
     * 0.44, or 0.7 if the dash launched at 0.7.
     */
    private double getDashVerticalCorrection(Vec3 targetPosition) {
        double verticalDelta = targetPosition.f_82480_ - this.getPounceEyePosition().f_82480_;
        double speed = verticalDelta * 0.18D + 0.08D;

        if (verticalDelta > 1.0D) {
            speed = Math.max(speed, Math.min(this.jumpAttackDashVerticalSpeed, STALK_POUNCE_MAX_VERTICAL_SPEED));
        }

        return Mth.m_14008_(speed, STALK_POUNCE_MIN_VERTICAL_SPEED, STALK_POUNCE_MAX_VERTICAL_SPEED);
    }

    /**
     * Aim point for pounces: 0.4 below the target's eye.
     */
    public Vec3 getStalkPounceTargetPosition(LivingEntity target) {
        return target.m_146892_().m_82520_(0.0D, STALK_POUNCE_AIM_Y_OFFSET, 0.0D);
    }

    /**
     * An explicit position wins over the target's live aim point.
     */
    private Vec3 getResolvedStalkPounceTargetPosition(LivingEntity target, Vec3 targetPosition) {
        return targetPosition != null ? targetPosition : this.getStalkPounceTargetPosition(target);
    }

    private boolean canUseStalkPounceLane(Vec3 targetPosition, LivingEntity target) {
        return this.hasClearStalkPounceLaneTo(this.getResolvedStalkPounceTargetPosition(target, targetPosition));
    }

    /**
     * Origin for pounce lanes and height deltas: feet + 0.55, lower than either eye height.
     */
    private Vec3 getPounceEyePosition() {
        return this.m_20182_().m_82520_(0.0D, DWELLER_POUNCE_EYE_HEIGHT, 0.0D);
    }

    /**
     * Turning physics off and then recomputing size matters: with f_19794_ set,
     * hasStandingRoomAtCurrentPosition reports room, so tight space no longer forces the crawl
     * hitbox during the dash.
     */
    private void startJumpAttackDash(Vec3 direction, double speed, double verticalSpeed) {
        this.jumpAttackDashTicks = STALK_POUNCE_DASH_TICKS;
        this.jumpAttackDashX = direction.f_82479_;
        this.jumpAttackDashZ = direction.f_82481_;
        this.jumpAttackDashSpeed = speed;
        this.jumpAttackDashVerticalSpeed = verticalSpeed;
        this.setPounceNoPhysics(true);
        this.updateCrawlDimensions();
    }

    /**
     * Clears every dash field and the fixed aim point, then restores physics and recomputes size
     * in the same order as startJumpAttackDash.
     */
    private void clearJumpAttackDash() {
        this.jumpAttackDashTicks = 0;
        this.jumpAttackDashX = 0.0D;
        this.jumpAttackDashZ = 0.0D;
        this.jumpAttackDashSpeed = 0.0D;
        this.jumpAttackDashVerticalSpeed = 0.0D;
        this.jumpAttackDashTarget = null;
        this.setPounceNoPhysics(false);
        this.updateCrawlDimensions();
    }

    /**
     * Returns early only when both flags already match the request; otherwise it writes both.
     */
    private void setPounceNoPhysics(boolean enabled) {
        if (this.pounceNoPhysics == enabled && this.f_19794_ == enabled) {
            return;
        }

        this.pounceNoPhysics = enabled;
        this.f_19794_ = enabled;
    }

    /**
     * Clips against block collision shapes and ignores fluids. Any hit other than MISS counts as
     * blocked, and entities never block.
     */
    private boolean hasClearBlockLine(Vec3 from, Vec3 to) {
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Counts consecutive updates on the same living player target. A non-player, a dead target or
     * a new player id resets the count, and 200 updates start fleeing. Nothing is counted while
     * already fleeing.
     */
    private void updateTargetGiveUpTimer() {
        if (this.isFleeing()) {
            return;
        }

        LivingEntity target = this.m_5448_();

        if (!(target instanceof Player) || !target.m_6084_()) {
            this.targetTicks = 0;
            this.trackedTargetId = null;
            return;
        }

        UUID targetId = target.m_20148_();

        if (!targetId.equals(this.trackedTargetId)) {
            this.trackedTargetId = targetId;
            this.targetTicks = 0;
        }

        this.targetTicks++;

        if (this.targetTicks >= GIVE_UP_TARGET_TICKS) {
            this.startFleeing();
        }
    }

    /**
     * PEEK and STARE dwellers and fleeing ones get m_21561_(false). Aggressive ones keep a valid
     * current target within 512 blocks, or else switch to the nearest valid player.
     */
    private void updateAggressiveTarget() {
        if (!this.isAggressiveBehavior() || this.isFleeing()) {
            this.m_21561_(false);
            return;
        }

        Player target = this.findAggressiveTarget();

        if (target != null) {
            this.m_6710_(target);
            this.m_21561_(true);
        } else {
            this.m_21561_(false);
        }
    }

    /**
     * A passive dweller that loses contact for 200 consecutive updates stops navigating and is
     * discarded. Any contact, a switch to an aggressive behavior or fleeing resets the count.
     */
    private void updatePassiveNoContactDespawn() {
        if (!this.isPassiveBehavior() || this.isFleeing()) {
            this.passiveNoContactTicks = 0;
            return;
        }

        if (this.hasPassivePlayerContact()) {
            this.passiveNoContactTicks = 0;
            return;
        }

        this.passiveNoContactTicks++;

        if (this.passiveNoContactTicks >= PASSIVE_NO_CONTACT_DESPAWN_TICKS) {
            this.m_21573_().m_26573_();
            this.discardWithReason("passive_no_contact", "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The contact range depends on behavior: 48 blocks for PEEK and 64 for STARE. Beyond that, up
     * to 96 blocks, line of sight in either direction also counts.
     */
    private boolean hasPassivePlayerContact() {
        double contactRange = this.behaviorType == BehaviorType.PEEK ? PEEK_CONTACT_RANGE : STARE_CONTACT_RANGE;
        double contactRangeSqr = contactRange * contactRange;
        double visualRangeSqr = EXTENDED_VISUAL_CONTACT_RANGE * EXTENDED_VISUAL_CONTACT_RANGE;

        for (Player player : this.m_9236_().m_6907_()) {
            if (!this.isValidPlayerTarget(player)) {
                continue;
            }

            double distanceSqr = this.m_20280_(player);

            if (distanceSqr <= contactRangeSqr) {
                return true;
            }

            if (distanceSqr <= visualRangeSqr && (this.m_142582_(player) || player.m_142582_(this))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Living targets must pass the 1.5-block melee checks, which also turn the body; other
     * entities skip them. The clip is the running attack while moving and the walking attack
     * otherwise, and any jump or dash is cancelled before damage is dealt.
     */
    @Override
    public boolean m_7327_(Entity target) {
        if (target instanceof LivingEntity livingTarget && !this.canUseMeleeAttack(livingTarget, MELEE_ATTACK_REACH_SQR)) {
            return false;
        }

        if (!this.m_9236_().f_46443_) {
            this.triggerAttackAnimation(this.isMoving() ? ATTACK_RUN : ATTACK_WALK, ATTACK_ANIMATION_TICKS);
        }

        this.jumpAttackTarget = null;
        this.jumpAttackDamaged = false;
        this.jumpAttackUsesHeadLane = false;
        this.clearJumpAttackDash();
        boolean hurt = super.m_7327_(target);
        this.discardAfterPlayerKill(target, hurt);
        return hurt;
    }

    /**
     * Runs only where f_46443_ is false and only after a hit that applied and left a player no
     * longer alive. It then drops the target, stops, removes the speed boost and discards the
     * dweller.
     */
    private void discardAfterPlayerKill(Entity target, boolean hurt) {
        if (this.m_9236_().f_46443_ || !hurt || !(target instanceof Player player) || player.m_6084_()) {
            return;
        }

        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.removeChaseSpeedBoost();
        this.discardWithReason("killed_player", "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT) + " target="
                + player.m_6302_());
    }

    /**
     * Passes "player is dead" as the hurt flag, so a living player or a non-player target has no
     * effect.
     */
    public void discardIfTargetPlayerDead(Entity target) {
        this.discardAfterPlayerKill(target, target instanceof Player player && !player.m_6084_());
    }

    /**
     * Adds the fixed-id modifier once when chasing a valid player and removes it otherwise. The
     * lookup by id keeps a second copy from being added.
     */
    private void updateChaseSpeedBoost() {
        AttributeInstance movementSpeed = this.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) {
            return;
        }

        boolean shouldBoost = !this.isFleeing()
                && this.m_5448_() instanceof Player player
                && this.isValidPlayerTarget(player);
        boolean hasBoost = movementSpeed.m_22111_(CHASE_SPEED_BOOST_ID) != null;

        if (shouldBoost && !hasBoost) {
            movementSpeed.m_22118_(new AttributeModifier(CHASE_SPEED_BOOST_ID, "Chase speed boost", CHASE_SPEED_BOOST,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!shouldBoost && hasBoost) {
            movementSpeed.m_22120_(CHASE_SPEED_BOOST_ID);
        }
    }

    /**
     * The timer counts down every update. A STALK_CHASE dweller facing low space toward its player
     * resets it to 40, so crawling lasts as long as the low space does plus up to 40 updates.
     */
    private void updateForcedCrawl() {
        if (this.forcedCrawlTicks > 0) {
            this.forcedCrawlTicks--;
        }

        LivingEntity target = this.m_5448_();

        if (this.behaviorType == BehaviorType.STALK_CHASE
                && target instanceof Player player
                && this.isValidPlayerTarget(player)
                && this.shouldCrawlToward(player)) {
            this.forceCrawlFor(FORCED_CRAWL_TICKS);
        }
    }

    /**
     * Plain countdown; beginPouncePrep and holdPouncePrep are what raise it.
     */
    private void updatePouncePrep() {
        if (this.pouncePrepTicks <= 0) {
            return;
        }

        this.pouncePrepTicks--;
    }

    /**
     * Skipped during a dash (f_19794_) and when m_20072_ is already true. Otherwise it stops
     * navigation and adds a 0.18 push away from nearby water.
     */
    private void updateWaterAvoidance() {
        if (this.m_9236_().f_46443_ || this.f_19794_ || this.m_20072_()) {
            return;
        }

        Vec3 away = this.findNearbyWaterAvoidanceVector(WATER_AVOID_SCAN_RADIUS_BLOCKS, WATER_AVOID_VERTICAL_BLOCKS);

        if (away.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 movement = this.m_20184_();
        // A dot product below 0.02 counts as moving toward water. Zero motion gives 0, so a
        // dweller standing still near water is pushed as well.
        boolean movingTowardWater = movement.f_82479_ * away.f_82479_ + movement.f_82481_ * away.f_82481_ < 0.02D;
        boolean waterAhead = movement.m_165925_() > 0.0001D
                && this.hasWaterNear(BlockPos.m_274446_(this.m_20182_()
                .m_82549_(new Vec3(movement.f_82479_, 0.0D, movement.f_82481_).m_82541_().m_82490_(WATER_AHEAD_CHECK_DISTANCE))), 1, 1);

        if (!movingTowardWater && !waterAhead) {
            return;
        }

        this.m_21573_().m_26573_();
        this.m_20334_(movement.f_82479_ + away.f_82479_ * WATER_AVOID_PUSH_SPEED, movement.f_82480_,
                movement.f_82481_ + away.f_82481_ * WATER_AVOID_PUSH_SPEED);
        this.f_19812_ = true;
    }

    /**
     * Each water block within the radius contributes (dweller − block) / distance², with distance²
     * floored at 0.25. Water 2 blocks east adds -0.5 on x, water 4 blocks west adds +0.25, and the
     * normalized sum points west. Closer water dominates.
     */
    private Vec3 findNearbyWaterAvoidanceVector(int radius, int verticalRange) {
        BlockPos center = this.m_20183_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        double awayX = 0.0D;
        double awayZ = 0.0D;
        int radiusSqr = radius * radius;

        for (int y = -verticalRange; y <= verticalRange; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z > radiusSqr) {
                        continue;
                    }

                    mutable.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);

                    if (!this.m_9236_().m_6425_(mutable).m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }

                    double dx = this.m_20185_() - (mutable.m_123341_() + 0.5D);
                    double dz = this.m_20189_() - (mutable.m_123343_() + 0.5D);
                    double distanceSqr = Math.max(0.25D, dx * dx + dz * dz);
                    awayX += dx / distanceSqr;
                    awayZ += dz / distanceSqr;
                }
            }
        }

        Vec3 away = new Vec3(awayX, 0.0D, awayZ);
        return away.m_82556_() > 0.0001D ? away.m_82541_() : Vec3.f_82478_;
    }

    /**
     * Stops at the first water block. A radius of 1 covers 5 columns, so the look-ahead calls test
     * 15 positions.
     */
    private boolean hasWaterNear(BlockPos center, int radius, int verticalRange) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int radiusSqr = radius * radius;

        for (int y = -verticalRange; y <= verticalRange; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z > radiusSqr) {
                        continue;
                    }

                    mutable.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);

                    if (this.m_9236_().m_6425_(mutable).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A null path counts as no risk; otherwise any node with water within radius 4 and ±1 block
     * marks the whole path as risky.
     */
    public boolean pathHasWaterRisk(Path path) {
        if (path == null) {
            return false;
        }

        for (int index = 0; index < path.m_77398_(); index++) {
            if (this.hasWaterNear(path.m_77375_(index).m_77288_(), SPAWN_PATH_WATER_REJECT_RADIUS_BLOCKS,
                    SPAWN_PATH_WATER_REJECT_VERTICAL_BLOCKS)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Crawling is needed if low space lies at the dweller's or the target's feet. Otherwise it
     * samples whole-block steps toward the target up to 4 blocks: at a distance of 2.5 it samples
     * 1 and 2.
     */
    private boolean shouldCrawlToward(LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        if (this.isLowCrawlSpace(this.m_20185_(), this.m_20186_(), this.m_20189_())
                || this.isLowCrawlSpace(target.m_20185_(), target.m_20186_(), target.m_20189_())) {
            return true;
        }

        Vec3 toTarget = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
        double horizontalDistance = toTarget.m_82553_();

        if (horizontalDistance < 0.0001D) {
            return false;
        }

        Vec3 direction = toTarget.m_82541_();
        double sampleDistance = Math.min(4.0D, horizontalDistance);

        for (double distance = 1.0D; distance <= sampleDistance; distance += 1.0D) {
            double x = this.m_20185_() + direction.f_82479_ * distance;
            double z = this.m_20189_() + direction.f_82481_ * distance;

            if (this.isLowCrawlSpace(x, this.m_20186_(), z)) {
                return true;
            }
        }

        return false;
    }

    // A spot where the crawl height fits but the standing height does not.
    private boolean isLowCrawlSpace(double x, double y, double z) {
        return this.canFitAt(x, y, z, DWELLER_CRAWL_HEIGHT) && !this.canFitAt(x, y, z, DWELLER_NORMAL_HEIGHT);
    }

    /**
     * Reports room while f_19794_ is set, so a dash never forces crawl size.
     */
    private boolean hasStandingRoomAtCurrentPosition() {
        if (this.m_9236_() == null || this.f_19794_) {
            return true;
        }

        return this.canFitAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), DWELLER_NORMAL_HEIGHT);
    }

    /**
     * Tests a 0.9-wide box of the given height at the feet position with m_45756_; a null level
     * counts as fitting.
     */
    private boolean canFitAt(double x, double y, double z, float height) {
        if (this.m_9236_() == null) {
            return true;
        }

        EntityDimensions dimensions = EntityDimensions.m_20395_(DWELLER_NORMAL_WIDTH, height);
        AABB box = dimensions.m_20384_(x, y, z).m_82406_(0.000001D);
        return this.m_9236_().m_45756_(this, box);
    }

    /**
     * Runs only for aggressive behaviors or during a jump or dash, and never while fleeing or
     * where f_46443_ is true. It returns whether any block was broken, which tickJumpAttackDash
     * uses to decide whether the dash may go on.
     */
    private boolean breakCollidingObstacles() {
        if (this.m_9236_().f_46443_ || this.isFleeing()
                || (!this.isAggressiveBehavior() && !this.isJumpAttackInProgress() && this.jumpAttackDashTicks <= 0)) {
            return false;
        }

        AABB scanBox = this.m_20191_().m_82377_(0.08D, 0.02D, 0.08D);
        Vec3 direction = this.getObstacleCollisionDirection();
        // The scan extends 0.85 blocks forward when blocked or dashing and only 0.05 otherwise, so
        // plain walking breaks mostly what it touches.
        double forwardScan = this.f_19862_ || this.jumpAttackDashTicks > 0 ? 0.85D : 0.05D;

        if (direction.m_165925_() > 0.0001D && forwardScan > 0.0D) {
            Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_).m_82541_().m_82490_(forwardScan);
            scanBox = scanBox.m_82369_(horizontal);
        }

        return this.breakObstaclesInBox(scanBox);
    }

    /**
     * Direction priority: current motion, then the direction to the target, then the horizontal
     * look vector.
     */
    private Vec3 getObstacleCollisionDirection() {
        Vec3 movement = this.m_20184_();

        if (movement.m_165925_() > 0.0001D) {
            return movement;
        }

        LivingEntity target = this.m_5448_();

        if (target != null) {
            Vec3 toTarget = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());

            if (toTarget.m_165925_() > 0.0001D) {
                return toTarget;
            }
        }

        Vec3 look = this.m_20154_();
        return new Vec3(look.f_82479_, 0.0D, look.f_82481_);
    }

    /**
     * Visits every block the box overlaps (bounds floored). Each block that
     * DwellerBreakObstacleGoal.isBreakableObstacle accepts is destroyed, with drops decided by
     * shouldDrop.
     */
    private boolean breakObstaclesInBox(AABB scanBox) {
        boolean brokeObstacle = false;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int minX = Mth.m_14107_(scanBox.f_82288_);
        int maxX = Mth.m_14107_(scanBox.f_82291_);
        int minY = Mth.m_14107_(scanBox.f_82289_);
        int maxY = Mth.m_14107_(scanBox.f_82292_);
        int minZ = Mth.m_14107_(scanBox.f_82290_);
        int maxZ = Mth.m_14107_(scanBox.f_82293_);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutable.m_122178_(x, y, z);
                    BlockState state = this.m_9236_().m_8055_(mutable);

                    if (!DwellerBreakObstacleGoal.isBreakableObstacle(state)) {
                        continue;
                    }

                    BlockPos pos = mutable.m_7949_();
                    this.m_9236_().m_6801_(this.m_19879_(), pos, -1);
                    this.m_9236_().m_46953_(pos, DwellerBreakObstacleGoal.shouldDrop(state), this);
                    brokeObstacle = true;
                }
            }
        }

        return brokeObstacle;
    }

    /**
     * Calls m_6210_ only when the mode changes; the overrides of m_6972_ and m_6431_ read the same
     * desired mode to return the size and eye height.
     */
    private void updateCrawlDimensions() {
        int desiredMode = this.getDesiredDimensionsMode();

        if (this.dimensionsMode == desiredMode) {
            return;
        }

        this.dimensionsMode = desiredMode;
        this.m_6210_();
    }

    private int getDesiredDimensionsMode() {
        if (!this.dimensionsReady) {
            return DIMENSIONS_NORMAL;
        }

        if (this.shouldUseCrawlDimensions()) {
            return DIMENSIONS_CRAWL;
        }

        return DIMENSIONS_NORMAL;
    }

    /**
     * Any one of these switches to crawl size: the CRAWL behavior, pounce prep by state or timer,
     * the CRAWLING state, forced crawl, or no standing room.
     */
    private boolean shouldUseCrawlDimensions() {
        if (!this.dimensionsReady) {
            return false;
        }

        return this.behaviorType == BehaviorType.CRAWL
                || this.entityState == EntityState.POUNCE_PREP
                || this.pouncePrepTicks > 0
                || this.entityState == EntityState.CRAWLING
                || this.forcedCrawlTicks > 0
                || !this.hasStandingRoomAtCurrentPosition();
    }

    /**
     * Safe to call without a modifier present; the id lookup guards removal.
     */
    private void removeChaseSpeedBoost() {
        AttributeInstance movementSpeed = this.m_21051_(Attributes.f_22279_);
        if (movementSpeed != null && movementSpeed.m_22111_(CHASE_SPEED_BOOST_ID) != null) {
            movementSpeed.m_22120_(CHASE_SPEED_BOOST_ID);
        }
    }

    /**
     * Keeps the longer of the current and requested timer, publishes ATTACKING and the clip name,
     * and triggers the clip. The name must be one registered with triggerableAnim on CONTROLLER.
     */
    private void triggerAttackAnimation(String animationName, int durationTicks) {
        this.attackAnimation = animationName;
        this.attackAnimationTicks = Math.max(this.attackAnimationTicks, durationTicks);
        this.f_19804_.m_135381_(STATE, EntityState.ATTACKING.ordinal());
        this.f_19804_.m_135381_(ATTACK_ANIMATION, animationName);

        this.triggerAnim(CONTROLLER, animationName);
    }

    /**
     * A very small motion threshold, so even slight sliding counts as moving.
     */
    private boolean isMoving() {
        return this.m_20184_().m_165925_() > 0.000001D;
    }

    /**
     * Right after a jump attack starts this gives 22 + 10 = 32.
     */
    public int getAttackRecoveryTicks() {
        return this.attackAnimationTicks + POST_ATTACK_RECOVERY_TICKS;
    }

    /**
     * A target at the same horizontal spot counts as faced; otherwise the body turns by up to 18
     * degrees and must then be within 22.5 degrees.
     */
    private boolean faceTargetForAttack(LivingEntity target) {
        Vec3 direction = this.horizontalDirectionTo(target);

        if (direction.m_82556_() < 0.0001D) {
            return true;
        }

        this.turnTowardDirection(direction, ATTACK_BODY_TURN_DEGREES, false);
        return this.isBodyFacingDirection(direction, ATTACK_BODY_FACING_DEGREES);
    }

    private boolean faceTargetPositionForAttack(Vec3 targetPosition) {
        Vec3 direction = this.horizontalDirectionTo(targetPosition);

        if (direction.m_82556_() < 0.0001D) {
            return true;
        }

        this.turnTowardDirection(direction, ATTACK_BODY_TURN_DEGREES, false);
        return this.isBodyFacingDirection(direction, ATTACK_BODY_FACING_DEGREES);
    }

    /**
     * Checks facing without turning the body; used while a jump attack is in flight.
     */
    private boolean isBodyFacingTarget(LivingEntity target, float maxDegrees) {
        Vec3 direction = this.horizontalDirectionTo(target);

        return direction.m_82556_() < 0.0001D || this.isBodyFacingDirection(direction, maxDegrees);
    }

    private Vec3 horizontalDirectionTo(Entity target) {
        if (target == null) {
            return Vec3.f_82478_;
        }

        return new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
    }

    private Vec3 horizontalDirectionTo(Vec3 targetPosition) {
        if (targetPosition == null) {
            return Vec3.f_82478_;
        }

        return new Vec3(targetPosition.f_82479_ - this.m_20185_(), 0.0D, targetPosition.f_82481_ - this.m_20189_());
    }

    /**
     * Compares body yaw f_20883_ with the wrapped difference from the target yaw, so 350 and 10
     * degrees count as 20 degrees apart.
     */
    private boolean isBodyFacingDirection(Vec3 direction, float maxDegrees) {
        if (direction.m_82556_() < 0.0001D) {
            return true;
        }

        float targetYaw = getYawForDirection(direction);
        return Math.abs(Mth.m_14118_(this.f_20883_, targetYaw)) <= maxDegrees;
    }

    /**
     * A direction of (0, 0, 1) gives 90 − 90 = 0, (-1, 0, 0) gives 90, and (1, 0, 0) gives -90.
     */
    private float getYawForDirection(Vec3 direction) {
        return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * (180D / Math.PI)) - 90.0F;
    }

    /**
     * Turns a synced ordinal back into its constant, returning the fallback when the ordinal is
     * out of range.
     */
    private static <T> T getSyncedEnum(T[] values, int ordinal, T fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    /**
     * Players must be alive and not m_5833_. Those for which m_7500_ is true are accepted only
     * when targetCreativePlayers is set.
     */
    public boolean isValidPlayerTarget(Player player) {
        return player != null && player.m_6084_() && !player.m_5833_()
                && (this.targetCreativePlayers || !player.m_7500_());
    }

    /**
     * Starting from range² excludes farther players. With <= on ties, the last equally near player
     * in the list wins.
     */
    public Player findNearestValidPlayer(double range) {
        Player nearestPlayer = null;
        double nearestDistance = range * range;

        for (Player player : this.m_9236_().m_6907_()) {
            if (!this.isValidPlayerTarget(player)) {
                continue;
            }

            double distance = this.m_20280_(player);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearestPlayer = player;
            }
        }

        return nearestPlayer;
    }

    public Player findNearestAggressivePlayer() {
        return this.findNearestValidPlayer(AGGRESSIVE_DETECTION_RANGE);
    }

    /**
     * Keeps the current target while it stays valid and within 512 blocks, even when another
     * player is closer.
     */
    public Player findAggressiveTarget() {
        LivingEntity currentTarget = this.m_5448_();

        if (currentTarget instanceof Player player && this.isValidPlayerTarget(player)
                && this.m_20280_(player) <= AGGRESSIVE_DETECTION_RANGE_SQR) {
            return player;
        }

        return this.findNearestAggressivePlayer();
    }

    /**
     * Needs the player's line of sight. The dot product of the view with the direction to this
     * dweller's eye must then exceed the threshold: 0.9 means within about 25.8 degrees.
     */
    public boolean isPlayerWatchingMe(Player player, double dotThreshold) {
        if (!this.isValidPlayerTarget(player) || !player.m_142582_(this)) {
            return false;
        }

        Vec3 viewVec = player.m_20252_(1.0F).m_82541_();
        Vec3 entityVec = new Vec3(this.m_20185_() - player.m_20185_(), this.m_20188_() - player.m_20188_(),
                this.m_20189_() - player.m_20189_());

        if (entityVec.m_82556_() < 0.0001D) {
            return true;
        }

        return viewVec.m_82526_(entityVec.m_82541_()) > dotThreshold;
    }

    /**
     * Tries the eye center first, then six offsets. They are 0.45 to each side, 0.7875 (0.45 ×
     * 1.75) to each side, and 0.45 to each side lowered by 0.22, so a look that is slightly off
     * still counts.
     */
    public boolean isPlayerStaringAtEyes(Player player) {
        if (!this.isValidPlayerTarget(player)) {
            return false;
        }

        Vec3 playerEye = player.m_146892_();
        Vec3 eyeCenter = this.m_146892_();

        if (this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter)) {
            return true;
        }

        Vec3 toPlayer = playerEye.m_82546_(eyeCenter);
        Vec3 horizontalToPlayer = new Vec3(toPlayer.f_82479_, 0.0D, toPlayer.f_82481_);

        if (horizontalToPlayer.m_82556_() < 0.0001D) {
            return false;
        }

        Vec3 toPlayerDir = horizontalToPlayer.m_82541_();
        Vec3 side = new Vec3(-toPlayerDir.f_82481_, 0.0D, toPlayerDir.f_82479_).m_82490_(PEEK_EYE_SIDE_OFFSET);
        Vec3 wideSide = side.m_82490_(1.75D);
        Vec3 low = new Vec3(0.0D, -0.22D, 0.0D);

        return this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82549_(side))
                || this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82546_(side))
                || this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82549_(wideSide))
                || this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82546_(wideSide))
                || this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82549_(side).m_82549_(low))
                || this.isPlayerStaringAtEyePoint(player, playerEye, eyeCenter.m_82546_(side).m_82549_(low));
    }

    /**
     * Projects the eye point onto the player's view ray. The point must lie in front of the
     * player, within 0.42 blocks of the ray, and with no block collider between the player's eye
     * and the point.
     */
    private boolean isPlayerStaringAtEyePoint(Player player, Vec3 playerEye, Vec3 eyePoint) {
        Vec3 toEye = eyePoint.m_82546_(playerEye);
        double distance = toEye.m_82553_();

        if (distance < 0.0001D) {
            return true;
        }

        Vec3 viewVec = player.m_20252_(1.0F).m_82541_();
        double projectedDistance = viewVec.m_82526_(toEye);

        if (projectedDistance <= 0.0D) {
            return false;
        }

        Vec3 closestPoint = playerEye.m_82549_(viewVec.m_82490_(projectedDistance));
        if (closestPoint.m_82557_(eyePoint) > EYE_CONTACT_RADIUS * EYE_CONTACT_RADIUS) {
            return false;
        }

        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(playerEye, eyePoint, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));

        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Look control only; the body is turned separately with faceHorizontalDirection.
     */
    public void lookAtCombatTarget(LivingEntity target) {
        this.m_21563_().m_24960_(target, COMBAT_LOOK_YAW, COMBAT_LOOK_PITCH);
    }

    public void faceHorizontalDirection(Vec3 direction, float maxTurnDegrees) {
        this.turnTowardDirection(direction, maxTurnDegrees, false);
    }

    /**
     * Moves yaw and body yaw toward the target yaw by at most maxTurnDegrees, and the head yaw
     * f_20885_ likewise. The reset flag also copies them into the previous-rotation fields.
     */
    private void turnTowardDirection(Vec3 direction, float maxTurnDegrees, boolean resetPreviousRotation) {
        if (direction.m_82556_() < 0.00001D) {
            return;
        }

        float targetYaw = getYawForDirection(direction);
        float yaw = Mth.m_14148_(this.m_146908_(), targetYaw, maxTurnDegrees);
        this.m_146922_(yaw);
        this.m_5618_(yaw);
        this.f_20885_ = Mth.m_14148_(this.f_20885_, yaw, maxTurnDegrees);

        if (resetPreviousRotation) {
            this.f_19859_ = yaw;
            this.f_20884_ = yaw;
            this.f_20886_ = this.f_20885_;
        }
    }

    /**
     * A fleeing dweller refuses every target; otherwise the superclass decides.
     */
    @Override
    public boolean m_6779_(LivingEntity target) {
        return !this.isFleeing() && super.m_6779_(target);
    }

    /**
     * Only damage whose source matches DamageTypes.f_286979_, or whose source entities include a
     * Ravager, reaches the superclass. Everything else is ignored and reported as not applied.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_276093_(DamageTypes.f_286979_)
                || source.m_7639_() instanceof Ravager
                || source.m_7640_() instanceof Ravager) {
            return super.m_6469_(source, amount);
        }

        return false;
    }

    @Override
    public int m_8085_() {
        return 180;
    }

    @Override
    public int m_21529_() {
        return 180;
    }

    @Override
    protected float m_6118_() {
        return DWELLER_JUMP_POWER * this.m_20098_() + this.m_285755_();
    }

    /**
     * In crawl mode every pose gets 0.9 × 1.95; otherwise the superclass size is used.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        int desiredMode = this.getDesiredDimensionsMode();

        if (desiredMode == DIMENSIONS_CRAWL) {
            return EntityDimensions.m_20395_(DWELLER_NORMAL_WIDTH, DWELLER_CRAWL_HEIGHT);
        }

        return super.m_6972_(pose);
    }

    /**
     * Crawl mode lowers the eye to 1.25 whatever the pose.
     */
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        int desiredMode = this.getDesiredDimensionsMode();

        if (desiredMode == DIMENSIONS_CRAWL) {
            return DWELLER_CRAWL_EYE_HEIGHT;
        }

        return super.m_6431_(pose, dimensions);
    }

    /**
     * Every sound this dweller plays through this method is scaled, including flee, ambient and
     * step sounds.
     */
    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        super.m_5496_(sound, volume * SOUND_VOLUME_MULTIPLIER, pitch);
    }

    /**
     * Saves the behavior name in lower case, the creative-target flag and the run type. State and
     * timers are not written.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Behavior", this.behaviorType.name().toLowerCase(Locale.ROOT));
        tag.m_128379_("TargetCreative", this.targetCreativePlayers);
        tag.m_128405_("RunType", this.runType);
    }

    /**
     * Goes through setBehaviorType so the synced entry and size update. An out-of-range run type
     * is clamped, so 5 is read as 1.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        if (tag.m_128441_("Behavior")) {
            this.setBehaviorType(readBehaviorType(tag.m_128461_("Behavior")));
        }

        if (tag.m_128441_("TargetCreative")) {
            this.targetCreativePlayers = tag.m_128471_("TargetCreative");
        }

        if (tag.m_128441_("RunType")) {
            this.runType = Mth.m_14045_(tag.m_128451_("RunType"), 0, 1);

            if (!this.m_9236_().f_46443_) {
                this.f_19804_.m_135381_(RUN_TYPE, this.runType);
            }
        }
    }

    /**
     * Trims and uppercases before matching, so " crawl " reads as CRAWL; any unknown name becomes
     * STALK_CHASE.
     */
    private static BehaviorType readBehaviorType(String behaviorName) {
        String normalized = behaviorName.trim().toUpperCase(Locale.ROOT);

        for (BehaviorType behaviorType : BehaviorType.values()) {
            if (behaviorType.name().equals(normalized)) {
                return behaviorType;
            }
        }

        return BehaviorType.STALK_CHASE;
    }

    /**
     * The movement attribute modified by updateChaseSpeedBoost starts at 0.35. The last attribute
     * is set to the 512-block detection range.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30.0D).m_22268_(Attributes.f_22279_,
                        0.35D).m_22268_(Attributes.f_22281_, 10.0D).m_22268_(Attributes.f_22277_,
                        AGGRESSIVE_DETECTION_RANGE);
    }

    /**
     * Lower numbers win. Floating and fleeing come before climbing, breaking and the behavior
     * goals, and the stock melee, wander and look goals come last. Targeting prefers whoever hurt
     * the dweller over the nearest player.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new DwellerFleeGoal(this));
        this.f_21345_.m_25352_(2, new DwellerClimbGoal(this));
        this.f_21345_.m_25352_(3, new DwellerBreakObstacleGoal(this));
        this.f_21345_.m_25352_(4, new DwellerStalkChaseGoal(this));
        this.f_21345_.m_25352_(5, new DwellerPeekGoal(this));
        this.f_21345_.m_25352_(6, new DwellerStareGoal(this));
        this.f_21345_.m_25352_(7, new DwellerCrawlGoal(this));
        this.f_21345_.m_25352_(8, new MeleeAttackGoal(this, 1.2D, false));
        this.f_21345_.m_25352_(9, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(11, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * With a 5-tick transition time, a changed state first looks for a one-shot bridge clip
     * followed by a loop. With no change, or no matching bridge, the loop is chosen from the
     * current state. The three attack clips are also registered as triggerable.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, CONTROLLER, 5, event -> {
            RawAnimation anim = null;

            if (this.entityState != this.previousState) {
                if (this.previousState == EntityState.WALKING && this.entityState == EntityState.RUNNING) {
                    anim = RawAnimation.begin().thenPlay(ANIM_WALK_TO_RUN).thenLoop(this.getRunAnimation());
                } else if (this.entityState == EntityState.POUNCE_PREP) {
                    anim = RawAnimation.begin().thenPlay(ANIM_WALK_RUN_TO_CRAWL).thenLoop(ANIM_CRAWLING);
                } else if ((this.previousState == EntityState.WALKING || this.previousState == EntityState.RUNNING)
                        && this.entityState == EntityState.CLIMBING) {
                    anim = RawAnimation.begin().thenPlay(ANIM_WALK_RUN_TO_CLIMB).thenLoop(ANIM_CLIMBING);
                } else if ((this.previousState == EntityState.WALKING || this.previousState == EntityState.RUNNING)
                        && this.entityState == EntityState.CRAWLING) {
                    anim = RawAnimation.begin().thenPlay(ANIM_WALK_RUN_TO_CRAWL).thenLoop(ANIM_CRAWLING);
                } else if (this.previousState == EntityState.CRAWLING
                        && (this.entityState == EntityState.WALKING || this.entityState == EntityState.RUNNING)) {
                    anim = RawAnimation.begin().thenPlay(ANIM_CRAWL_TO_WALK_RUN)
                            .thenLoop(this.entityState == EntityState.RUNNING ? this.getRunAnimation() : ANIM_WALKING);
                }

                // Updated even when no bridge clip was chosen, so a transition is detected only on
                // the first frame after the change.
                this.previousState = this.entityState;
            }

            if (anim != null) {
                return event.setAndContinue(anim);
            }

            return switch (this.entityState) {
                case CLIMBING -> event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_CLIMBING));
                case POUNCE_PREP -> event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_CRAWLING));
                case PEEKING -> event.setAndContinue(
                        RawAnimation.begin().thenLoop(this.runType == 0 ? ANIM_PEEKING : ANIM_PEEKING_ALT));
                // A stationary crawler shows the idle clip; it switches to the crawl loop only
                // while moving.
                case CRAWLING -> {
                    if (!this.isMoving()) {
                        yield event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_IDLE));
                    } else {
                        yield event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_CRAWLING));
                    }
                }
                // Plays the synced clip once instead of looping it.
                case ATTACKING -> event.setAndContinue(RawAnimation.begin().thenPlay(this.attackAnimation));
                case FLEEING -> event.setAndContinue(RawAnimation.begin().thenLoop(this.getRunAnimation()));
                case RUNNING -> event.setAndContinue(RawAnimation.begin().thenLoop(this.getRunAnimation()));
                case WALKING -> event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_WALKING));
                default -> this.behaviorType == BehaviorType.STARE
                        ? event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_IDLE_STARE))
                        : event.setAndContinue(RawAnimation.begin().thenLoop(ANIM_IDLE));
            };
        }).triggerableAnim(ATTACK_WALK, RawAnimation.begin().thenPlay(ATTACK_WALK))
                .triggerableAnim(ATTACK_RUN, RawAnimation.begin().thenPlay(ATTACK_RUN))
                .triggerableAnim(JUMP_ATTACK, RawAnimation.begin().thenPlay(JUMP_ATTACK)));
    }

    /**
     * Run type 0 uses the first running clip and 1 the alternate.
     */
    private String getRunAnimation() {
        return this.runType == 0 ? ANIM_RUNNING : ANIM_RUNNING_ALT;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Horizontal squared distance from the block center to the player, used only for the spawn
     * log.
     */
    private static double horizontalSpawnDistanceSqr(BlockPos pos, Player player) {
        double dx = pos.m_123341_() + 0.5D - player.m_20185_();
        double dz = pos.m_123343_() + 0.5D - player.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Builds a throwaway dweller centered on the spawn block, with a 512-block follow range. It
     * tries a standing path and then a crawl-sized path, accepting the first with no nearby water
     * that ends close enough. The tester is removed on every path after it is created.
     */
    public static SpawnPathResult canPathFromSpawnToPlayer(EntityType<DwellerEntity> type, ServerLevel level, BlockPos pos,
                                                           Player player) {
        DwellerEntity pathTester = type.m_20615_(level);

        if (pathTester == null) {
            return new SpawnPathResult(false, "path_tester_create_failed", "entityType.create returned null");
        }

        pathTester.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        pathTester.m_6853_(true);
        AttributeInstance followRange = pathTester.m_21051_(Attributes.f_22277_);

        if (followRange != null) {
            followRange.m_22100_(AGGRESSIVE_DETECTION_RANGE);
        }

        Path path = pathTester.m_21573_().m_6570_(player, SPAWN_PATH_TARGET_REACH_BLOCKS);
        String standingDetails = describePath("standing", path, player);
        boolean standingWaterRisk = pathHasWaterRisk(level, path);

        // Water risk is checked first, so a reaching path that passes near water is still rejected
        // for standing.
        if (!standingWaterRisk && isPathCloseEnoughToPlayer(path, player, pos)) {
            pathTester.m_146870_();
            return new SpawnPathResult(true, "standing_path_ok", standingDetails);
        }

        // Forced crawl switches the tester to the crawl hitbox before the second path search.
        pathTester.forceCrawlFor(FORCED_CRAWL_TICKS);
        path = pathTester.m_21573_().m_6570_(player, SPAWN_PATH_TARGET_REACH_BLOCKS);
        String crawlDetails = describePath("crawl", path, player);
        boolean crawlWaterRisk = pathHasWaterRisk(level, path);

        pathTester.m_146870_();

        if (!crawlWaterRisk && isPathCloseEnoughToPlayer(path, player, pos)) {
            return new SpawnPathResult(true, "crawl_path_ok", standingDetails + "; " + crawlDetails);
        }

        // Water is reported if either attempt was risky, even when the other failed for distance.
        String reason = standingWaterRisk || crawlWaterRisk ? "path_water_risk" : "path_unreachable";
        return new SpawnPathResult(false, reason, standingDetails + " waterRisk=" + standingWaterRisk + "; "
                + crawlDetails + " waterRisk=" + crawlWaterRisk);
    }

    /**
     * Returns a one-line summary of node count, the reach flag, the end block and its 3D distance
     * from the player, with a placeholder when the path or end node is null.
     */
    private static String describePath(String label, Path path, Player player) {
        if (path == null) {
            return label + "Path=null";
        }

        Node endNode = path.m_77395_();

        if (endNode == null) {
            return label + "Path nodes=" + path.m_77398_() + " canReach=" + path.m_77403_() + " end=null";
        }

        BlockPos endPos = endNode.m_77288_();
        double dx = endPos.m_123341_() + 0.5D - player.m_20185_();
        double dy = endPos.m_123342_() - player.m_20186_();
        double dz = endPos.m_123343_() + 0.5D - player.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return label + "Path nodes=" + path.m_77398_() + " canReach=" + path.m_77403_() + " end="
                + endPos.m_123344_() + " endDistance=" + String.format(Locale.ROOT, "%.1f", distance);
    }

    /**
     * Static versions of the path and water scans, used before a dweller exists, with the same
     * radius and layers as the instance versions.
     */
    private static boolean pathHasWaterRisk(ServerLevel level, Path path) {
        if (path == null) {
            return false;
        }

        for (int index = 0; index < path.m_77398_(); index++) {
            if (hasWaterNear(level, path.m_77375_(index).m_77288_(), SPAWN_PATH_WATER_REJECT_RADIUS_BLOCKS,
                    SPAWN_PATH_WATER_REJECT_VERTICAL_BLOCKS)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasWaterNear(ServerLevel level, BlockPos center, int radius, int verticalRange) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int radiusSqr = radius * radius;

        for (int y = -verticalRange; y <= verticalRange; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z > radiusSqr) {
                        continue;
                    }

                    mutable.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);

                    if (level.m_6425_(mutable).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes the player if present and reports false; otherwise adds them with the ready value so
     * their first alert is not held back.
     */
    public static boolean toggleSpawnAttemptAlerts(ServerPlayer player) {
        UUID playerId = player.m_20148_();

        if (SPAWN_ATTEMPT_ALERT_PLAYERS.remove(playerId) != null) {
            return false;
        }

        SPAWN_ATTEMPT_ALERT_PLAYERS.put(playerId, SPAWN_ATTEMPT_ALERT_READY_TICK);
        return true;
    }

    public static void setSpawnAttemptAlerts(ServerPlayer player, boolean enabled) {
        if (enabled) {
            SPAWN_ATTEMPT_ALERT_PLAYERS.put(player.m_20148_(), SPAWN_ATTEMPT_ALERT_READY_TICK);
        } else {
            SPAWN_ATTEMPT_ALERT_PLAYERS.remove(player.m_20148_());
        }
    }

    public static void notifySpawnAttempt(ServerLevel level) {
        notifySpawnAttempt(level, "spawn check");
    }

    public static void notifySpawnAttempt(ServerLevel level, String message) {
        notifySpawnAttempt(level, message, false);
    }

    /**
     * Sends only to subscribed players online on this level's server. Without bypass, alerts at
     * game times 100, 110 and 120 result in sends at 100 and 120 only.
     */
    public static void notifySpawnAttempt(ServerLevel level, String message, boolean bypassCooldown) {
        if (SPAWN_ATTEMPT_ALERT_PLAYERS.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            Long lastAlertTick = SPAWN_ATTEMPT_ALERT_PLAYERS.get(playerId);

            if (lastAlertTick == null || !bypassCooldown && gameTime - lastAlertTick < SPAWN_ATTEMPT_ALERT_COOLDOWN_TICKS) {
                continue;
            }

            // Records the send time, and the cooldown is measured from this value.
            SPAWN_ATTEMPT_ALERT_PLAYERS.put(playerId, gameTime);
            player.m_213846_(Component.m_237113_(message));
        }
    }

    /**
     * Logs and alerts, bypassing the cooldown, only where f_46443_ is false and the entity is not
     * yet removed, so repeated calls give one log line. m_146870_ runs in every case.
     */
    public void discardWithReason(String reason, String details) {
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel && !this.m_213877_()) {
            logSpawnDecision(serverLevel, this.m_20183_(), this.getSpawnType(), "REMOVED", reason,
                    "behavior=" + this.behaviorType.name().toLowerCase(Locale.ROOT) + " " + details);
            notifySpawnAttempt(serverLevel, "dweller despawned: " + reason + " at " + this.m_20183_().m_123344_(), true);
        }

        this.m_146870_();
    }

    /**
     * Writes a STATE line under the same conditions as discardWithReason, without sending alerts.
     */
    private void logLifecycle(String reason, String details) {
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel && !this.m_213877_()) {
            logSpawnDecision(serverLevel, this.m_20183_(), this.getSpawnType(), "STATE", reason, details);
        }
    }

    /**
     * Formats one line from wall-clock time, game time, dimension, block position, biome and the
     * given fields. It creates the parent folder if needed and appends in UTF-8 on the calling
     * thread; I/O failures are dropped.
     */
    public static void logSpawnDecision(ServerLevel level, BlockPos pos, MobSpawnType spawnType, String decision,
                                         String reason, String details) {
        if (!SPAWN_DIAGNOSTICS_ENABLED) {
            return;
        }

        java.nio.file.Path logPath = level.m_7654_().m_129971_(SPAWN_DIAGNOSTICS_FILE).toPath();
        String biome = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElse("unknown");
        String line = String.format(Locale.ROOT,
                "%s gameTime=%d dim=%s pos=%s biome=%s spawnType=%s decision=%s reason=%s %s%n",
                LocalDateTime.now().format(SPAWN_DIAGNOSTICS_TIME),
                level.m_46467_(),
                level.m_46472_().m_135782_(),
                pos.m_123344_(),
                biome,
                spawnType,
                decision,
                reason,
                details);

        try {
            java.nio.file.Path parent = logPath.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            Files.writeString(logPath, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // do not crash the game while capturing spawn diagnostics
        }
    }

    /**
     * Accepts a path that reaches the target or ends within 34 blocks of the player. Otherwise it
     * accepts one that ends at least 16 blocks in a straight line from the start: an end 40 blocks
     * from the player but 20 from the spawn passes.
     */
    private static boolean isPathCloseEnoughToPlayer(Path path, Player player, BlockPos startPos) {
        if (path == null) {
            return false;
        }

        if (path.m_77403_()) {
            return true;
        }

        Node endNode = path.m_77395_();

        if (endNode == null) {
            return false;
        }

        BlockPos endPos = endNode.m_77288_();
        double dx = endPos.m_123341_() + 0.5D - player.m_20185_();
        double dy = endPos.m_123342_() - player.m_20186_();
        double dz = endPos.m_123343_() + 0.5D - player.m_20189_();
        double reach = SPAWN_PATH_TARGET_REACH_BLOCKS + 2.0D;

        if (dx * dx + dy * dy + dz * dz <= reach * reach) {
            return true;
        }

        double travelX = endPos.m_123341_() - startPos.m_123341_();
        double travelY = endPos.m_123342_() - startPos.m_123342_();
        double travelZ = endPos.m_123343_() - startPos.m_123343_();
        return travelX * travelX + travelY * travelY + travelZ * travelZ >= 16 * 16;
    }

    /**
     * Queries dwellers in a box 30,000,000 blocks out on each horizontal axis, one block past the
     * level's height bounds at both ends.
     */
    public static boolean hasLoadedDweller(ServerLevel level) {
        AABB worldBounds = new AABB(-30000000, level.m_141937_() - 1, -30000000, 30000000,
                level.m_151558_() + 1, 30000000);
        return !level.m_6443_(DwellerEntity.class, worldBounds, e -> true).isEmpty();
    }

    /**
     * Outcome of a spawn path test: whether it is allowed, a short reason code, and the path
     * details for the log.
     */
    public record SpawnPathResult(boolean allowed, String reason, String details) {
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundRegistry.BREATHING_1.get();
    }

    /**
     * 10% of the time a random scratch sound plays instead of the superclass sound.
     */
    @Override
    public void m_8032_() {
        if (this.f_19796_.m_188501_() < 0.1F) {
            this.m_5496_(this.getRandomAmbianceSound(), 1.0F, 1.0F);
        } else {
            super.m_8032_();
        }
    }

    /**
     * Each of the three scratch sounds is equally likely.
     */
    private SoundEvent getRandomAmbianceSound() {
        return switch (this.f_19796_.m_188503_(3)) {
            case 0 -> SoundRegistry.SCRATCH_1.get();
            case 1 -> SoundRegistry.SCRATCH_2.get();
            default -> SoundRegistry.SCRATCHING.get();
        };
    }

    /**
     * Running or fleeing uses a random chase step at 0.35, played at 0.4725 after the override;
     * otherwise the superclass step sound plays.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        if (this.entityState == EntityState.RUNNING || this.isFleeing()) {
            this.m_5496_(this.getRandomChaseStepSound(), 0.35F, 1.0F);
            return;
        }

        super.m_7355_(pos, state);
    }

    private SoundEvent getRandomChaseStepSound() {
        return switch (this.f_19796_.m_188503_(4)) {
            case 0 -> SoundRegistry.CHASE_STEP_1.get();
            case 1 -> SoundRegistry.CHASE_STEP_2.get();
            case 2 -> SoundRegistry.CHASE_STEP_3.get();
            default -> SoundRegistry.CHASE_STEP_4.get();
        };
    }

    /**
     * Plays CHASE_1 at 1.25, which is 1.6875 after the override, and does nothing where f_46443_
     * is true.
     */
    public void playRandomChaseSound() {
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.m_5496_(SoundRegistry.CHASE_1.get(), 1.25F, 1.0F);
    }
}
