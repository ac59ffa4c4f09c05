/*
 * Runs a per-player timer that sometimes starts a delayed encounter and later places one
 * DwellerEntity near that player. On each end-phase tick of a qualifying server player,
 * onPlayerTick first advances every pending encounter in that level. Then, once the player's
 * schedule comes due, tryStartEncounter classifies the player as cave or surface, rolls a chance,
 * picks a behavior from per-player history and queues a PendingEncounter 140 to 320 ticks ahead.
 * When an encounter is due, tickPending re-checks it and calls tryMaterialize, which samples up to
 * 36 spots behind the player; a failed pass is retried 100 ticks later, up to six passes in all.
 * Three static HashMaps keyed by player UUID hold the pending encounters, behavior histories and
 * schedules across all levels, and logout removes the player from all three.
 */
package com.nordara.mod.entity;

import com.nordara.mod.registry.EntityRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Static-only: the private constructor stops instances, so every player's state lives in the three
 * maps below for as long as the class is loaded.
 */
public final class DwellerEncounterSpawnHandler {
    /**
     * Start checks use one of these two gaps; at the 20 ticks per second the start message also
     * assumes, they are 60 and 120 seconds.
     */
    private static final int SHORT_START_CHECK_INTERVAL_TICKS = 1_200;
    private static final int LONG_START_CHECK_INTERVAL_TICKS = 2_400;
    /**
     * Gap before the next materialize pass after a pass finds no usable spot, counted from the
     * tick of the failed pass.
     */
    private static final int MATERIALIZE_RETRY_DELAY_TICKS = 100;
    /**
     * The first pass runs 140 to 320 ticks after the encounter starts, which the start message
     * reports as 7 to 16 seconds.
     */
    private static final int MATERIALIZE_MIN_DELAY_TICKS = 140;
    private static final int MATERIALIZE_MAX_DELAY_TICKS = 320;
    /**
     * Counts passes, not samples: with 36 samples per pass an encounter tries at most 216
     * positions, and its last pass comes 500 ticks after its first.
     */
    private static final int MAX_MATERIALIZE_RETRIES = 6;
    private static final int MATERIALIZE_ATTEMPTS = 36;
    /**
     * Range of the originDistance stored with each encounter; it is written into the log details
     * and plays no part in placement.
     */
    private static final double ENCOUNTER_ORIGIN_MIN_DISTANCE = 150.0;
    private static final double ENCOUNTER_ORIGIN_MAX_DISTANCE = 200.0;
    /**
     * Rings around the player per case; minMaterializeDistance checks CRAWL first, then
     * PEEK/STARE, then the context, so a cave CRAWL uses 34 to 48, not 32 to 64.
     */
    private static final double SURFACE_MATERIALIZE_MIN_DISTANCE = 32.0;
    private static final double SURFACE_MATERIALIZE_MAX_DISTANCE = 48.0;
    private static final double CAVE_MATERIALIZE_MIN_DISTANCE = 32.0;
    private static final double CAVE_MATERIALIZE_MAX_DISTANCE = 64.0;
    private static final double PASSIVE_MATERIALIZE_MIN_DISTANCE = 18.0;
    private static final double PASSIVE_MATERIALIZE_MAX_DISTANCE = 36.0;
    private static final double CRAWL_FALLBACK_MIN_DISTANCE = 34.0;
    private static final double CRAWL_FALLBACK_MAX_DISTANCE = 48.0;
    /**
     * Used twice: floored to 16 as the half-height of the cave y sampling window, and as the limit
     * on the gap between candidate center y and player y in validation.
     */
    private static final double MAX_CAVE_VERTICAL_DELTA = 16.0;
    /**
     * When no path is found, a candidate 4 to 32 blocks below the player's y can still pass if a
     * block ray to the player is clear.
     */
    private static final double ELEVATED_TARGET_FALLBACK_MIN_Y_DELTA = 4.0;
    private static final double ELEVATED_TARGET_FALLBACK_MAX_Y_DELTA = 32.0;
    /**
     * findStandableNear probes the sample's y at +0, then +1, -1, up to +8, -8: 17 heights in all.
     */
    private static final int VERTICAL_SCAN_BLOCKS = 8;
    /**
     * The water scan is a cylinder: the 317 columns with x²+z² ≤ 100, over 7 layers from -3 to +3,
     * so up to 2,219 fluid lookups per candidate.
     */
    private static final int WATER_REJECT_RADIUS_BLOCKS = 10;
    private static final int WATER_REJECT_VERTICAL_BLOCKS = 3;
    /**
     * A dot product above 0.35 between the horizontal view and the direction to a candidate means
     * it lies within about 69.5 degrees of the player's heading, and it is rejected.
     */
    private static final double PLAYER_LOOKING_REJECT_DOT = 0.35;
    /**
     * Chance that a due start check goes ahead, by context; a roll at or above it rejects.
     */
    private static final float SURFACE_ENCOUNTER_CHANCE = 0.35F;
    private static final float CAVE_ENCOUNTER_CHANCE = 0.60F;
    /**
     * Footprint for isStandable's box test; the three clear blocks it also demands cover the 2.90
     * height.
     */
    private static final float ENTITY_WIDTH = 0.90F;
    private static final float ENTITY_HEIGHT = 2.90F;
    /**
     * At most one pending encounter per player, since tryStartEncounter returns early when the key
     * is present.
     */
    private static final Map<UUID, PendingEncounter> PENDING = new HashMap<>();
    /**
     * Selection history per player, kept across encounters until logout.
     */
    private static final Map<UUID, BehaviorHistory> BEHAVIOR_HISTORY = new HashMap<>();
    /**
     * Per-player check timer, created on the player's first qualifying tick.
     */
    private static final Map<UUID, SpawnSchedule> SPAWN_SCHEDULES = new HashMap<>();

    private DwellerEncounterSpawnHandler() {
    }

    /**
     * Order of the filters: only the END phase, server players, players with m_5833_() false, a
     * ServerLevel, and a dimension key equal to Level.f_46428_ reach the encounter logic.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.m_5833_()) {
            return;
        }

        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (!level.m_46472_().equals(Level.f_46428_)) {
            return;
        }

        // Runs on every qualifying player's tick, so with several players in a level the pending
        // map is walked several times per tick; nextAttemptTick and removal keep each encounter to
        // one pass per due tick.
        tickPending(level);

        // A new schedule's first check lands one interval (1200 or 2400 ticks) after the player is
        // first seen here, never on that same tick.
        SpawnSchedule schedule = SPAWN_SCHEDULES.computeIfAbsent(
                player.m_20148_(),
                id -> newInitialSpawnSchedule(level.m_46467_(), player.m_217043_())
        );
        if (level.m_46467_() < schedule.nextCheckTick()) {
            return;
        }

        // Rescheduled whether the start succeeded or was rejected, so a failed check still waits a
        // full interval.
        tryStartEncounter(player);
        scheduleNextSpawnCheck(schedule, level.m_46467_(), player.m_217043_());
    }

    /**
     * Drops the player's pending encounter, history and schedule; a returning player starts with
     * fresh history and a new first interval.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        PENDING.remove(playerId);
        BEHAVIOR_HISTORY.remove(playerId);
        SPAWN_SCHEDULES.remove(playerId);
    }

    /**
     * Uses an explicit iterator so entries can be removed mid-loop; each due entry ends up removed
     * (player invalid, dweller loaded, context changed, spawned, or sixth failure) or rescheduled.
     */
    private static void tickPending(ServerLevel level) {
        long gameTime = level.m_46467_();
        Iterator<Map.Entry<UUID, PendingEncounter>> iterator = PENDING.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingEncounter> entry = iterator.next();
            PendingEncounter encounter = entry.getValue();

            // Reference comparison: encounters of another ServerLevel wait for a tick from a
            // player in that level.
            if (encounter.dimension() != level) {
                continue;
            }

            if (gameTime < encounter.nextAttemptTick()) {
                continue;
            }

            // Looks the owner up by UUID; a null result or a failed isValidAnchor drops the
            // encounter.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null || !isValidAnchor(player)) {
                DwellerEntity.logSpawnDecision(level, encounter.anchorPos(), MobSpawnType.NATURAL, "REJECT", "encounter_player_invalid", encounter.details());
                iterator.remove();
                continue;
            }

            // When DwellerEntity.hasLoadedDweller reports true, the encounter is dropped rather
            // than deferred.
            if (DwellerEntity.hasLoadedDweller(level)) {
                DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "REJECT", "encounter_already_loaded", encounter.details());
                iterator.remove();
                continue;
            }

            // For example, a cave encounter whose player climbs into open sky, or a surface one
            // whose night condition ends, is cancelled rather than retried.
            if (!isContextStillValid(level, player, encounter.context())) {
                DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "REJECT", "encounter_context_changed", encounter.details() + "; currentContext=" + describeContext(level, player));
                DwellerEntity.notifySpawnAttempt(level, "encounter canceled: context changed");
                iterator.remove();
                continue;
            }

            MaterializeResult result = tryMaterialize(level, player, encounter);
            if (result.spawned()) {
                iterator.remove();
                continue;
            }

            // retries counts failed passes; the sixth failure raises it to 6, which meets
            // MAX_MATERIALIZE_RETRIES and drops the encounter.
            int retries = encounter.retries() + 1;
            if (retries >= MAX_MATERIALIZE_RETRIES) {
                DwellerEntity.logSpawnDecision(level, result.pos(), MobSpawnType.NATURAL, "REJECT", "encounter_materialize_failed", encounter.details() + "; lastReason=" + result.reason() + "; " + result.details());
                DwellerEntity.notifySpawnAttempt(level, "encounter failed: " + result.reason());
                iterator.remove();
                continue;
            }

            encounter.setRetries(retries);
            encounter.setNextAttemptTick(gameTime + MATERIALIZE_RETRY_DELAY_TICKS);
            DwellerEntity.logSpawnDecision(level, result.pos(), MobSpawnType.NATURAL, "REJECT", result.reason(), encounter.details() + "; retry=" + retries + "; " + result.details());
        }
    }

    /**
     * The cheap gates come first; the roll and the behavior choice happen only once the player is
     * valid, nothing is pending, no dweller is loaded and the context fits.
     */
    private static void tryStartEncounter(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!isValidAnchor(player)) {
            return;
        }

        if (PENDING.containsKey(player.m_20148_())) {
            return;
        }

        if (DwellerEntity.hasLoadedDweller(level)) {
            return;
        }

        SpawnContext context = getSpawnContext(level, player);
        if (context == SpawnContext.NONE) {
            DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "REJECT", "encounter_no_valid_context", describeContext(level, player));
            DwellerEntity.notifySpawnAttempt(level, "spawn check failed: no valid surface/cave context");
            return;
        }

        // Surface encounters need the condition the logs call night; cave encounters ignore it.
        if (context == SpawnContext.SURFACE && !level.m_46462_()) {
            DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "REJECT", "encounter_surface_daytime", "surface=true night=false");
            DwellerEntity.notifySpawnAttempt(level, "spawn check failed: surface daytime");
            return;
        }

        RandomSource random = player.m_217043_();
        // Example: a roll of 0.42 is rejected on the surface (0.42 ≥ 0.35) but accepted in a cave
        // (0.42 < 0.60).
        float chance = context == SpawnContext.CAVE ? CAVE_ENCOUNTER_CHANCE : SURFACE_ENCOUNTER_CHANCE;
        float roll = random.m_188501_();
        if (roll >= chance) {
            DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "REJECT", "encounter_chance", "context=" + context.name().toLowerCase(Locale.ROOT) + " chance=" + String.format(Locale.ROOT, "%.2f", chance) + " roll=" + String.format(Locale.ROOT, "%.2f", roll));
            DwellerEntity.notifySpawnAttempt(level, "spawn check failed: chance " + String.format(Locale.ROOT, "%.2f", roll) + "/" + String.format(Locale.ROOT, "%.2f", chance));
            return;
        }

        // The behavior enters the history as soon as the encounter starts, even if it is later
        // cancelled or never materializes.
        DwellerEntity.BehaviorType behavior = selectEncounterBehavior(player);
        recordEncounterBehavior(player.m_20148_(), behavior);
        double originDistance = ENCOUNTER_ORIGIN_MIN_DISTANCE + random.m_188500_() * (ENCOUNTER_ORIGIN_MAX_DISTANCE - ENCOUNTER_ORIGIN_MIN_DISTANCE);
        int delayTicks = randomDelay(random, MATERIALIZE_MIN_DELAY_TICKS, MATERIALIZE_MAX_DELAY_TICKS);
        long nextAttempt = level.m_46467_() + delayTicks;
        PendingEncounter encounter = new PendingEncounter(level, player.m_20183_(), behavior, context, nextAttempt, originDistance);
        PENDING.put(player.m_20148_(), encounter);
        // Converts the tick delay to whole seconds for the message with a minimum of 1, e.g. 140
        // ticks gives 7s.
        DwellerEntity.notifySpawnAttempt(level, "encounter started: " + behavior.name().toLowerCase(Locale.ROOT) + " in " + Math.max(1, Mth.m_14167_(delayTicks / 20.0F)) + "s");
        DwellerEntity.logSpawnDecision(level, player.m_20183_(), MobSpawnType.NATURAL, "ALLOW", "encounter_started", encounter.details());
    }

    /**
     * Tries samples in order and returns at the first spawn; otherwise it returns the failure of
     * the last sample tried, or the default no-candidate result.
     */
    private static MaterializeResult tryMaterialize(ServerLevel level, ServerPlayer player, PendingEncounter encounter) {
        EntityType<DwellerEntity> entityType = EntityRegistry.DWELLER.get();
        MaterializeResult lastFailure = new MaterializeResult(false, player.m_20183_(), "encounter_no_candidates", "attempts=0");

        for (int attempt = 1; attempt <= MATERIALIZE_ATTEMPTS; attempt++) {
            BlockPos sample = sampleMaterializePosition(level, player, encounter, attempt);
            BlockPos standable = findStandableNear(level, sample);
            if (standable == null) {
                lastFailure = new MaterializeResult(false, sample, "encounter_not_standable", "attempt=" + attempt + " sample=" + sample.m_123344_());
                continue;
            }

            MaterializeResult validation = validateMaterializePosition(entityType, level, player, encounter, standable);
            if (!validation.spawned()) {
                lastFailure = new MaterializeResult(false, standable, validation.reason(), "attempt=" + attempt + " sample=" + sample.m_123344_() + "; " + validation.details());
                continue;
            }

            DwellerEntity dweller = entityType.m_20615_(level);
            if (dweller == null) {
                // A null from create ends the whole pass at once instead of trying the remaining
                // samples.
                return new MaterializeResult(false, standable, "encounter_create_failed", "entityType.create returned null");
            }

            // The behavior is set before m_6518_ runs; the log records both the requested and the
            // final behavior, so any change made during that call shows up.
            dweller.setBehaviorType(encounter.behavior());
            dweller.m_7678_(
                    standable.m_123341_() + 0.5,
                    standable.m_123342_(),
                    standable.m_123343_() + 0.5,
                    player.m_217043_().m_188501_() * 360.0F,
                    0.0F
            );
            dweller.m_6853_(true);
            // Repeats the collision test with dweller.m_20191_() once the entity is positioned; on
            // failure the created entity goes to m_146870_ and is never added.
            if (!level.m_45756_(dweller, dweller.m_20191_())) {
                dweller.m_146870_();
                lastFailure = new MaterializeResult(false, standable, "encounter_collision", "candidate passed block scan but final entity collision failed");
                continue;
            }

            DifficultyInstance difficulty = level.m_6436_(standable);
            dweller.m_6518_(level, difficulty, MobSpawnType.NATURAL, null, null);
            // Aggressive behaviors also get m_6710_(player) and m_21561_(true) before being added.
            if (dweller.isAggressiveBehavior()) {
                dweller.m_6710_(player);
                dweller.m_21561_(true);
            }

            // Added to the level only after every check above has passed.
            level.m_7967_(dweller);
            DwellerEntity.logSpawnDecision(
                    level,
                    dweller.m_20183_(),
                    MobSpawnType.NATURAL,
                    "ALLOW",
                    "encounter_materialized",
                    encounter.details()
                            + "; attempt=" + attempt
                            + "; requestedBehavior=" + encounter.behavior().name().toLowerCase(Locale.ROOT)
                            + "; finalBehavior=" + dweller.getBehaviorType().name().toLowerCase(Locale.ROOT)
                            + "; materializePos=" + standable.m_123344_()
                            + "; " + validation.details()
            );
            DwellerEntity.notifySpawnAttempt(level, "dweller spawned: " + dweller.getBehaviorType().name().toLowerCase(Locale.ROOT) + " at " + dweller.m_20183_().m_123344_(), true);
            return new MaterializeResult(true, dweller.m_20183_(), "encounter_materialized", "spawned=true");
        }

        return lastFailure;
    }

    /**
     * Returns the first failing check's reason; here spawned=true only means the position is
     * acceptable, not that anything was placed.
     */
    private static MaterializeResult validateMaterializePosition(EntityType<DwellerEntity> entityType, ServerLevel level, ServerPlayer player, PendingEncounter encounter, BlockPos pos) {
        String details = describeCandidate(player, pos);

        if (isPlayerLookingToward(player, pos)) {
            return new MaterializeResult(false, pos, "encounter_player_looking", details);
        }

        // A candidate must match the player's context under level.m_45527_ on the block above, the
        // same test the context checks use on the player.
        if (encounter.context() == SpawnContext.SURFACE && !level.m_45527_(pos.m_7494_())) {
            return new MaterializeResult(false, pos, "encounter_surface_blocked_sky", details);
        }

        if (encounter.context() == SpawnContext.CAVE && level.m_45527_(pos.m_7494_())) {
            return new MaterializeResult(false, pos, "encounter_cave_candidate_surface", details);
        }

        // Compares the block center with the player's y: a player at y=40 and a candidate at y=57
        // give 17.5, over 16, so it is rejected.
        if (encounter.context() == SpawnContext.CAVE && Math.abs((pos.m_123342_() + 0.5) - player.m_20186_()) > MAX_CAVE_VERTICAL_DELTA) {
            return new MaterializeResult(false, pos, "encounter_too_far_vertical", details);
        }

        if (hasNearbyWater(level, pos)) {
            return new MaterializeResult(false, pos, "encounter_water_nearby", details);
        }

        // On a failed path the elevated-target fallback gets a chance; if it also fails, the
        // path's own reason is reported.
        DwellerEntity.SpawnPathResult path = DwellerEntity.canPathFromSpawnToPlayer(entityType, level, pos, player);
        if (!path.allowed()) {
            MaterializeResult elevatedFallback = validateElevatedTargetFallback(level, player, pos, path, details);
            if (elevatedFallback.spawned()) {
                return elevatedFallback;
            }

            return new MaterializeResult(false, pos, path.reason(), details + "; " + path.details());
        }

        return new MaterializeResult(true, pos, "encounter_candidate_ok", details + "; " + path.details());
    }

    /**
     * yDelta is positive when the player is above the candidate. Example: candidate y 60, player y
     * 70 gives 70 - 60.5 = 9.5, inside 4 to 32, so a clear ray accepts it as
     * elevated_target_line_ok.
     */
    private static MaterializeResult validateElevatedTargetFallback(ServerLevel level, ServerPlayer player, BlockPos pos, DwellerEntity.SpawnPathResult path, String details) {
        double yDelta = player.m_20186_() - (pos.m_123342_() + 0.5);
        boolean validToPlayerElevated = yDelta >= ELEVATED_TARGET_FALLBACK_MIN_Y_DELTA && yDelta <= ELEVATED_TARGET_FALLBACK_MAX_Y_DELTA;
        if (!validToPlayerElevated || !hasClearEyeLineToPlayer(level, pos, player)) {
            return new MaterializeResult(false, pos, path.reason(), details + "; " + path.details());
        }

        return new MaterializeResult(
                true,
                pos,
                "elevated_target_line_ok",
                details
                        + "; elevatedFallback=true"
                        + " yDelta=" + String.format(Locale.ROOT, "%.1f", yDelta)
                        + " pathReason=" + path.reason()
                        + "; " + path.details()
        );
    }

    /**
     * The ray starts 1.70 above the candidate's floor at block center and ends at
     * player.m_146892_(); it hits block collider shapes only, ignores fluids, and MISS means
     * nothing blocked it.
     */
    private static boolean hasClearEyeLineToPlayer(ServerLevel level, BlockPos pos, Player player) {
        Vec3 from = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.70, pos.m_123343_() + 0.5);
        Vec3 to = player.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Returns at the first matching fluid; one mutable position is reused for every probe.
     */
    private static boolean hasNearbyWater(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int radiusSqr = WATER_REJECT_RADIUS_BLOCKS * WATER_REJECT_RADIUS_BLOCKS;

        for (int y = -WATER_REJECT_VERTICAL_BLOCKS; y <= WATER_REJECT_VERTICAL_BLOCKS; y++) {
            for (int x = -WATER_REJECT_RADIUS_BLOCKS; x <= WATER_REJECT_RADIUS_BLOCKS; x++) {
                for (int z = -WATER_REJECT_RADIUS_BLOCKS; z <= WATER_REJECT_RADIUS_BLOCKS; z++) {
                    // Skips the square's corners so the scan is a disc: x=8, z=7 gives 113 > 100
                    // and is skipped.
                    if (x * x + z * z > radiusSqr) {
                        continue;
                    }

                    mutable.m_122178_(pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z);
                    if (level.m_6425_(mutable).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Direction, then distance, then height: the x/z point lies on the ring for the behavior and
     * context, and the height comes from the surface heightmap or from a window around the player.
     */
    private static BlockPos sampleMaterializePosition(ServerLevel level, ServerPlayer player, PendingEncounter encounter, int attempt) {
        double minDistance = minMaterializeDistance(encounter.behavior(), encounter.context());
        double maxDistance = maxMaterializeDistance(encounter.behavior(), encounter.context());
        RandomSource random = player.m_217043_();
        Vec3 view = player.m_20252_(1.0F);
        Vec3 horizontalView = new Vec3(view.f_82479_, 0.0, view.f_82481_);
        Vec3 baseDirection;

        // Looking nearly straight up or down leaves a near-zero horizontal view that gives no
        // heading, so a random full-circle angle is used instead.
        if (horizontalView.m_82556_() > 1.0E-4) {
            // Pick a direction behind the player, spread across a half circle.
            Vec3 behind = horizontalView.m_82541_().m_82490_(-1.0);
            // With a fraction between 0 and 1 this gives up to 90 degrees either side of directly
            // behind.
            double spread = (random.m_188500_() - 0.5) * Math.PI;
            baseDirection = rotateHorizontal(behind, spread).m_82541_();
        } else {
            double angle = random.m_188500_() * Math.PI * 2.0;
            baseDirection = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }

        double distance = minDistance + random.m_188500_() * (maxDistance - minDistance);
        int x = Mth.m_14107_(player.m_20185_() + baseDirection.f_82479_ * distance);
        int z = Mth.m_14107_(player.m_20189_() + baseDirection.f_82481_ * distance);
        int y;

        if (encounter.context() == SpawnContext.SURFACE) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        } else {
            int verticalRange = Mth.m_14107_(MAX_CAVE_VERTICAL_DELTA);
            // Cave y is the player's floored y plus m_188503_(33) minus 16, then nudged by
            // attempt: attempt 1 adds 0, attempt 2 adds +1, attempt 3 adds -1, and the cycle
            // repeats.
            y = Mth.m_14107_(player.m_20186_()) + random.m_188503_(verticalRange * 2 + 1) - verticalRange;
            y += (attempt % 3) - 1;
        }

        // The clamp keeps the sample inside the range isStandable accepts, at least 4 below the
        // upper limit so that y+3 stays under it.
        y = Mth.m_14045_(y, level.m_141937_() + 1, level.m_151558_() - 4);
        return new BlockPos(x, y, z);
    }

    /**
     * Returns the standable position nearest the sample, trying upward before downward at each
     * distance, or null if none lies within 8 blocks.
     */
    private static BlockPos findStandableNear(ServerLevel level, BlockPos sample) {
        for (int offset = 0; offset <= VERTICAL_SCAN_BLOCKS; offset++) {
            BlockPos above = sample.m_6630_(offset);
            if (isStandable(level, above)) {
                return above;
            }

            if (offset > 0) {
                BlockPos below = sample.m_6625_(offset);
                if (isStandable(level, below)) {
                    return below;
                }
            }
        }

        return null;
    }

    /**
     * Needs a position that passes m_46805_ and the build limits, a floor whose UP face passes
     * m_60783_, three stacked blocks with an empty collision shape and no fluid, and finally the
     * entity-sized box test.
     */
    private static boolean isStandable(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || pos.m_123342_() <= level.m_141937_() || pos.m_123342_() + 3 >= level.m_151558_()) {
            return false;
        }

        BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
            return false;
        }

        for (int height = 0; height < 3; height++) {
            BlockPos check = pos.m_6630_(height);
            BlockState state = level.m_8055_(check);
            if (!state.m_60812_(level, check).m_83281_() || !state.m_60819_().m_76178_()) {
                return false;
            }
        }

        // The box is centered on the block horizontally and starts at its floor, matching where
        // tryMaterialize places the entity.
        AABB box = EntityDimensions.m_20395_(ENTITY_WIDTH, ENTITY_HEIGHT)
                .m_20384_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)
                .m_82406_(1.0E-6);
        return level.m_45772_(box);
    }

    /**
     * Checked again before each pending pass, since the player's state can change between start
     * and materialize.
     */
    private static boolean isValidAnchor(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_();
    }

    /**
     * Cave is tested first, so where both tests hold the player counts as cave; with open sky
     * above, isCaveContext is false and isSurfaceContext true.
     */
    private static SpawnContext getSpawnContext(ServerLevel level, Player player) {
        if (isCaveContext(level, player)) {
            return SpawnContext.CAVE;
        }

        if (isSurfaceContext(level, player)) {
            return SpawnContext.SURFACE;
        }

        return SpawnContext.NONE;
    }

    /**
     * Any change of context, or a surface encounter whose night condition has ended, makes it
     * invalid.
     */
    private static boolean isContextStillValid(ServerLevel level, Player player, SpawnContext context) {
        return getSpawnContext(level, player) == context
                && (context != SpawnContext.SURFACE || level.m_46462_());
    }

    /**
     * Surface when open to sky above the head block, or within 6 of the column's heightmap top:
     * player y 60 under a roof with top 64 gives 66 ≥ 64, so surface.
     */
    private static boolean isSurfaceContext(ServerLevel level, Player player) {
        BlockPos pos = player.m_20183_();
        if (level.m_45527_(pos.m_7494_())) {
            return true;
        }

        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        return player.m_20186_() + 6.0 >= surfaceY;
    }

    /**
     * Cave when not open to sky and either more than 6 below the heightmap top (y 40, top 64: 46 <
     * 64) or more than 6 below level.m_5736_().
     */
    private static boolean isCaveContext(ServerLevel level, Player player) {
        BlockPos pos = player.m_20183_();
        if (level.m_45527_(pos.m_7494_())) {
            return false;
        }

        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        return player.m_20186_() + 6.0 < surfaceY || player.m_20186_() < level.m_5736_() - 6;
    }

    /**
     * Only the horizontal heading counts, so pitch is ignored; near-zero vectors (looking straight
     * up or down, or a candidate in the player's own column) count as not looking.
     */
    private static boolean isPlayerLookingToward(Player player, BlockPos pos) {
        Vec3 view = player.m_20252_(1.0F);
        Vec3 horizontalView = new Vec3(view.f_82479_, 0.0, view.f_82481_);
        Vec3 toSpawn = new Vec3(
                pos.m_123341_() + 0.5 - player.m_20185_(),
                0.0,
                pos.m_123343_() + 0.5 - player.m_20189_()
        );

        if (horizontalView.m_82556_() < 1.0E-4 || toSpawn.m_82556_() < 1.0E-4) {
            return false;
        }

        return horizontalView.m_82541_().m_82526_(toSpawn.m_82541_()) > PLAYER_LOOKING_REJECT_DOT;
    }

    /**
     * Rotates within the XZ plane by the given angle; the y component is dropped.
     */
    private static Vec3 rotateHorizontal(Vec3 vector, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(
                vector.f_82479_ * cos - vector.f_82481_ * sin,
                0.0,
                vector.f_82479_ * sin + vector.f_82481_ * cos
        );
    }

    /**
     * Adds m_188503_(max - min + 1) to min; for 140 and 320 the bound is 181.
     */
    private static int randomDelay(RandomSource random, int minTicks, int maxTicks) {
        return minTicks + random.m_188503_(maxTicks - minTicks + 1);
    }

    /**
     * The constructor's value is replaced at once, so the first check lands a full interval after
     * creation.
     */
    private static SpawnSchedule newInitialSpawnSchedule(long currentGameTime, RandomSource random) {
        SpawnSchedule schedule = new SpawnSchedule(currentGameTime);
        scheduleNextSpawnCheck(schedule, currentGameTime, random);
        return schedule;
    }

    private static long nextScheduledCheckTick(long currentGameTime, RandomSource random, SpawnSchedule schedule) {
        return currentGameTime + selectNextStartCheckInterval(random, schedule);
    }

    private static void scheduleNextSpawnCheck(SpawnSchedule schedule, long currentGameTime, RandomSource random) {
        schedule.setNextCheckTick(nextScheduledCheckTick(currentGameTime, random, schedule));
    }

    /**
     * A coin flip picks short or long, but two shorts in a row force a long and reset the streak,
     * so the longest run is 1200, 1200, then 2400. A null schedule leaves only the coin flip.
     */
    private static int selectNextStartCheckInterval(RandomSource random, SpawnSchedule schedule) {
        if (schedule != null && schedule.shortIntervalStreak() >= 2) {
            schedule.resetShortIntervalStreak();
            return LONG_START_CHECK_INTERVAL_TICKS;
        }

        boolean useShortInterval = random.m_188499_();
        if (schedule != null) {
            if (useShortInterval) {
                schedule.incrementShortIntervalStreak();
            } else {
                schedule.resetShortIntervalStreak();
            }
        }

        return useShortInterval ? SHORT_START_CHECK_INTERVAL_TICKS : LONG_START_CHECK_INTERVAL_TICKS;
    }

    /**
     * Draws up to 8 behaviors and returns the first that history allows, else the first draw that
     * is an acceptable fallback, else CRAWL after STALK_CHASE and STALK_CHASE otherwise. Each path
     * avoids two passive encounters in a row and three identical ones, since the last default
     * always differs from lastBehavior.
     */
    private static DwellerEntity.BehaviorType selectEncounterBehavior(ServerPlayer player) {
        RandomSource random = player.m_217043_();
        BehaviorHistory history = BEHAVIOR_HISTORY.computeIfAbsent(player.m_20148_(), id -> new BehaviorHistory());
        DwellerEntity.BehaviorType fallback = null;

        for (int attempt = 0; attempt < 8; attempt++) {
            DwellerEntity.BehaviorType behavior = DwellerEntity.selectRandomBehavior(random);
            if (fallback == null && history.isAcceptableFallback(behavior)) {
                fallback = behavior;
            }

            if (history.allows(behavior)) {
                return behavior;
            }
        }

        if (fallback != null) {
            return fallback;
        }

        return history.lastBehavior() == DwellerEntity.BehaviorType.STALK_CHASE
                ? DwellerEntity.BehaviorType.CRAWL
                : DwellerEntity.BehaviorType.STALK_CHASE;
    }

    private static void recordEncounterBehavior(UUID playerId, DwellerEntity.BehaviorType behavior) {
        BEHAVIOR_HISTORY.computeIfAbsent(playerId, id -> new BehaviorHistory()).record(behavior);
    }

    /**
     * PEEK and STARE count as passive: they use the closer 18 to 36 ring and are limited by
     * passiveStreak.
     */
    private static boolean isPassiveBehavior(DwellerEntity.BehaviorType behavior) {
        return behavior == DwellerEntity.BehaviorType.PEEK || behavior == DwellerEntity.BehaviorType.STARE;
    }

    private static double minMaterializeDistance(DwellerEntity.BehaviorType behavior, SpawnContext context) {
        if (behavior == DwellerEntity.BehaviorType.CRAWL) {
            return CRAWL_FALLBACK_MIN_DISTANCE;
        }

        if (isPassiveBehavior(behavior)) {
            return PASSIVE_MATERIALIZE_MIN_DISTANCE;
        }

        return context == SpawnContext.SURFACE ? SURFACE_MATERIALIZE_MIN_DISTANCE : CAVE_MATERIALIZE_MIN_DISTANCE;
    }

    private static double maxMaterializeDistance(DwellerEntity.BehaviorType behavior, SpawnContext context) {
        if (behavior == DwellerEntity.BehaviorType.CRAWL) {
            return CRAWL_FALLBACK_MAX_DISTANCE;
        }

        if (isPassiveBehavior(behavior)) {
            return PASSIVE_MATERIALIZE_MAX_DISTANCE;
        }

        return context == SpawnContext.SURFACE ? SURFACE_MATERIALIZE_MAX_DISTANCE : CAVE_MATERIALIZE_MAX_DISTANCE;
    }

    /**
     * The distance is horizontal only; yDelta uses the block center, matching the vertical check.
     */
    private static String describeCandidate(ServerPlayer player, BlockPos pos) {
        double dx = pos.m_123341_() + 0.5 - player.m_20185_();
        double dy = pos.m_123342_() + 0.5 - player.m_20186_();
        double dz = pos.m_123343_() + 0.5 - player.m_20189_();
        return "anchor=" + player.m_6302_()
                + " dist=" + String.format(Locale.ROOT, "%.1f", Math.sqrt(dx * dx + dz * dz))
                + " yDelta=" + String.format(Locale.ROOT, "%.1f", dy)
                + " looking=" + isPlayerLookingToward(player, pos);
    }

    /**
     * Both tests are evaluated separately, so the log can show surface=true and cave=true
     * together.
     */
    private static String describeContext(ServerLevel level, Player player) {
        return "surface=" + isSurfaceContext(level, player)
                + " cave=" + isCaveContext(level, player)
                + " night=" + level.m_46462_();
    }

    private enum SpawnContext {
        SURFACE,
        CAVE,
        NONE
    }

    /**
     * Only nextAttemptTick and retries change; everything else is fixed when the encounter starts.
     */
    private static final class PendingEncounter {
        private final ServerLevel dimension;
        /**
         * The player's position at start; it is used only in logs, including the reject when the
         * player is no longer valid.
         */
        private final BlockPos anchorPos;
        private final DwellerEntity.BehaviorType behavior;
        private final SpawnContext context;
        private final double originDistance;
        private long nextAttemptTick;
        private int retries;

        private PendingEncounter(ServerLevel dimension, BlockPos anchorPos, DwellerEntity.BehaviorType behavior, SpawnContext context, long nextAttemptTick, double originDistance) {
            this.dimension = dimension;
            this.anchorPos = anchorPos;
            this.behavior = behavior;
            this.context = context;
            this.nextAttemptTick = nextAttemptTick;
            this.originDistance = originDistance;
        }

        private ServerLevel dimension() {
            return dimension;
        }

        private BlockPos anchorPos() {
            return anchorPos;
        }

        private DwellerEntity.BehaviorType behavior() {
            return behavior;
        }

        private SpawnContext context() {
            return context;
        }

        private long nextAttemptTick() {
            return nextAttemptTick;
        }

        private void setNextAttemptTick(long nextAttemptTick) {
            this.nextAttemptTick = nextAttemptTick;
        }

        private int retries() {
            return retries;
        }

        private void setRetries(int retries) {
            this.retries = retries;
        }

        private String details() {
            return "context=" + context.name().toLowerCase(Locale.ROOT)
                    + " behavior=" + behavior.name().toLowerCase(Locale.ROOT)
                    + " originDistance=" + String.format(Locale.ROOT, "%.1f", originDistance)
                    + " anchorStart=" + anchorPos.m_123344_();
        }
    }

    /**
     * Counters that steer selection: allows blocks STARE during its cooldown, any passive behavior
     * right after a passive one, and a third straight repeat.
     */
    private static final class BehaviorHistory {
        private DwellerEntity.BehaviorType lastBehavior;
        private int sameBehaviorStreak;
        private int passiveStreak;
        private int stareCooldown;

        private boolean allows(DwellerEntity.BehaviorType behavior) {
            if (behavior == DwellerEntity.BehaviorType.STARE && stareCooldown > 0) {
                return false;
            }

            if (isPassiveBehavior(behavior) && passiveStreak > 0) {
                return false;
            }

            // A sameBehaviorStreak of 2 means the behavior was chosen twice in a row, so a third
            // is refused.
            return behavior != lastBehavior || sameBehaviorStreak < 2;
        }

        private boolean isAcceptableFallback(DwellerEntity.BehaviorType behavior) {
            return !isPassiveBehavior(behavior) && (behavior != lastBehavior || sameBehaviorStreak < 2);
        }

        /**
         * The cooldown drops before the new choice is applied: after a STARE sets it to 3, the
         * next three selections see 3, 2 and 1 and refuse STARE, so STAREs are at least four
         * encounters apart.
         */
        private void record(DwellerEntity.BehaviorType behavior) {
            if (stareCooldown > 0) {
                stareCooldown--;
            }

            if (behavior == lastBehavior) {
                sameBehaviorStreak++;
            } else {
                lastBehavior = behavior;
                sameBehaviorStreak = 1;
            }

            // Any non-passive choice resets the passive run to zero.
            passiveStreak = isPassiveBehavior(behavior) ? passiveStreak + 1 : 0;
            if (behavior == DwellerEntity.BehaviorType.STARE) {
                stareCooldown = 3;
            }
        }

        private DwellerEntity.BehaviorType lastBehavior() {
            return lastBehavior;
        }
    }

    /**
     * One per player; shortIntervalStreak counts the short intervals chosen back to back.
     */
    private static final class SpawnSchedule {
        private long nextCheckTick;
        private int shortIntervalStreak;

        private SpawnSchedule(long nextCheckTick) {
            this.nextCheckTick = nextCheckTick;
        }

        private long nextCheckTick() {
            return nextCheckTick;
        }

        private void setNextCheckTick(long nextCheckTick) {
            this.nextCheckTick = nextCheckTick;
        }

        private int shortIntervalStreak() {
            return shortIntervalStreak;
        }

        private void incrementShortIntervalStreak() {
            this.shortIntervalStreak++;
        }

        private void resetShortIntervalStreak() {
            this.shortIntervalStreak = 0;
        }
    }

    /**
     * spawned means an accepted candidate when returned by validation and a placed entity when
     * returned by tryMaterialize; reason and details feed the spawn log.
     */
    private record MaterializeResult(boolean spawned, BlockPos pos, String reason, String details) {
    }
}
