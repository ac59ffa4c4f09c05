/*
 * Plays ambient sounds to single server players: a moving-plant sound near trees in matching
 * biomes or leafy areas, and one of four breathing or scratching sounds when the player is
 * underground. The player-tick handler runs a full check for each player once every 20 ticks and
 * keeps that player's next-play times in a map keyed by UUID. Each check scans nearby blocks and
 * biome tags, plays whatever is due, and reschedules. The logout handler drops that player's
 * entry.
 */
package com.nordara.mod.sound;

import com.nordara.mod.NordaRa;
import com.nordara.mod.registry.SoundRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class DwellerAmbientSoundHandler {
    private static final int CHECK_INTERVAL_TICKS = 20;
    private static final int TREE_RADIUS = 14;
    private static final int TREE_VERTICAL_BELOW = 5;
    private static final int TREE_VERTICAL_ABOVE = 9;
    private static final int VEGETATION_RADIUS = 7;
    private static final int MIN_VEGETATION_BLOCKS = 5;
    /**
     * Delays are game ticks written as counts of checks: 22 * 20 = 440 up to 55 * 20 = 1100.
     * Because checks only run every 20 ticks, a sound plays on the first check at or after its
     * scheduled tick.
     */
    private static final int MOVING_PLANT_MIN_DELAY_TICKS = 22 * CHECK_INTERVAL_TICKS;
    private static final int MOVING_PLANT_MAX_DELAY_TICKS = 55 * CHECK_INTERVAL_TICKS;
    /**
     * The 9% roll is made once per due check, and the timer is reset even when the roll fails, so
     * most due checks end in silence.
     */
    private static final float MOVING_PLANT_PLAY_CHANCE = 0.09F;
    private static final int CAVE_AMBIENCE_MIN_DELAY_TICKS = 16 * CHECK_INTERVAL_TICKS;
    private static final int CAVE_AMBIENCE_MAX_DELAY_TICKS = 38 * CHECK_INTERVAL_TICKS;

    /**
     * Cave sounds are placed on a ring 5 to 11 blocks from the player horizontally.
     */
    private static final double AMBIENT_MIN_DISTANCE = 5.0D;
    private static final double AMBIENT_MAX_DISTANCE = 11.0D;
    /**
     * Scales the base volumes in the play methods: 0.55 * 1.35 = 0.7425 for the plant sound and
     * 0.95 * 1.35 = 1.2825 for cave sounds.
     */
    private static final float AMBIENT_VOLUME_MULTIPLIER = 1.35F;

    /**
     * Entries are created on a player's first check and removed on logout, so the map holds only
     * players who have been checked and have not logged out.
     */
    private static final Map<UUID, AmbientState> PLAYER_STATES = new HashMap<>();

    private DwellerAmbientSoundHandler() {
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and returns unless the player is a ServerPlayer in
        // a ServerLevel and m_5833_() is false.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_5833_() || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Stagger the checks across players by entity id
        if (((level.m_46467_() + player.m_19879_()) % CHECK_INTERVAL_TICKS) != 0L) {
            // Example: at game time 1005, a player with id 15 passes, since (1005 + 15) % 20 = 0,
            // while a player with id 16 waits until time 1024.
            return;
        }

        // A new state starts with shorter minimum delays than later reschedules, 220 ticks for the
        // plant sound and 160 for cave sounds, so the first sounds can come sooner.
        AmbientState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), id -> new AmbientState(level.m_46467_(), player.m_217043_()));
        BlockPos playerPos = player.m_20183_();

        // Scans 29 x 29 x 15 = 12615 positions on every check, plus a leaf scan around each
        // matching block it finds.
        BlockPos treePos = findNearbyTree(level, playerPos);
        boolean plantContext = treePos != null && isPlantAmbienceBiomeOrArea(level, playerPos);
        boolean caveContext = isCaveContext(level, player);

        // Sends the stop packet only on the check where plant context changes from true to false,
        // not on every check spent outside it.
        if (!plantContext && state.plantContextActive) {
            stopMovingPlant(player);
        }
        state.plantContextActive = plantContext;

        long gameTime = level.m_46467_();
        if (plantContext && gameTime >= state.nextMovingPlantTick) {
            if (player.m_217043_().m_188501_() < MOVING_PLANT_PLAY_CHANCE) {
                playMovingPlant(level, player, treePos);
            }
            state.nextMovingPlantTick = gameTime + randomDelay(player.m_217043_(), MOVING_PLANT_MIN_DELAY_TICKS, MOVING_PLANT_MAX_DELAY_TICKS);
        } else if (!plantContext) {
            // Outside plant context, each check moves the next play to at least now + 440.
            // Example: a last outside check at 2000 sets it to 2440 or later, so re-entering at
            // 2020 cannot play before the check at 2440.
            state.nextMovingPlantTick = Math.max(state.nextMovingPlantTick, gameTime + MOVING_PLANT_MIN_DELAY_TICKS);
        }

        // Unlike the plant sound, a due cave sound always plays, with no chance roll.
        if (caveContext && gameTime >= state.nextCaveAmbienceTick) {
            playCaveAmbience(level, player);
            state.nextCaveAmbienceTick = gameTime + randomDelay(player.m_217043_(), CAVE_AMBIENCE_MIN_DELAY_TICKS, CAVE_AMBIENCE_MAX_DELAY_TICKS);
        } else if (!caveContext) {
            state.nextCaveAmbienceTick = Math.max(state.nextCaveAmbienceTick, gameTime + CAVE_AMBIENCE_MIN_DELAY_TICKS);
        }
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who logs back in gets a fresh state with new initial delays.
        PLAYER_STATES.remove(event.getEntity().m_20148_());
    }

    private static void playMovingPlant(ServerLevel level, ServerPlayer player, BlockPos treePos) {
        // Places the sound at treePos.m_252807_() shifted by up to ±0.7 on x and z and ±0.3 on y.
        Vec3 pos = jitterAround(treePos.m_252807_(), player.m_217043_(), 1.4D, 0.6D);
        // Sent to this player alone, the one whose stop packet ends it.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                Holder.m_205709_(SoundRegistry.MOVING_PLANT.get()),
                SoundSource.HOSTILE,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                0.55F * AMBIENT_VOLUME_MULTIPLIER,
                randomPitch(player.m_217043_(), 0.92F, 1.08F),
                player.m_217043_().m_188505_()));
    }

    private static void playCaveAmbience(ServerLevel level, ServerPlayer player) {
        // Any result other than 0, 1 or 2 falls to SCRATCHING, so that sound covers every
        // remaining value of m_188503_(5).
        SoundEvent sound = switch (player.m_217043_().m_188503_(5)) {
            case 0 -> SoundRegistry.BREATHING_1.get();
            case 1 -> SoundRegistry.SCRATCH_1.get();
            case 2 -> SoundRegistry.SCRATCH_2.get();
            default -> SoundRegistry.SCRATCHING.get();
        };

        Vec3 pos = randomAroundPlayer(player, player.m_217043_());
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                Holder.m_205709_(sound),
                SoundSource.HOSTILE,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                0.95F * AMBIENT_VOLUME_MULTIPLIER,
                randomPitch(player.m_217043_(), 0.88F, 1.06F),
                player.m_217043_().m_188505_()));
    }

    private static void stopMovingPlant(ServerPlayer player) {
        // The id and the HOSTILE source must match those used in playMovingPlant, or the client
        // will not stop the playing sound.
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(NordaRa.id("moving_plant"), SoundSource.HOSTILE));
    }

    private static boolean isPlantAmbienceBiomeOrArea(ServerLevel level, BlockPos pos) {
        // The tag checks short-circuit, so the vegetation count, which reads up to 15 x 15 x 6 =
        // 1350 positions, only runs when none of the four biome tags match.
        return level.m_204166_(pos).m_203656_(BiomeTags.f_207611_)
                || level.m_204166_(pos).m_203656_(BiomeTags.f_207610_)
                || level.m_204166_(pos).m_203656_(BiomeTags.f_207609_)
                || level.m_204166_(pos).m_203656_(BiomeTags.f_215816_)
                || countVegetationBlocks(level, pos) >= MIN_VEGETATION_BLOCKS;
    }

    private static boolean isCaveContext(ServerLevel level, Player player) {
        BlockPos pos = player.m_20183_();
        // When m_45527_ holds for the block above the player, this is never cave context, whatever
        // the depth.
        if (level.m_45527_(pos.m_7494_())) {
            return false;
        }

        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // Example: with the heightmap at 70, a player at y 63.5 counts as in a cave because 69.5 <
        // 70; a player at 64.5 counts only if below m_5736_() - 6.
        return player.m_20186_() + 6.0D < surfaceY || player.m_20186_() < level.m_5736_() - 6;
    }

    private static BlockPos findNearbyTree(ServerLevel level, BlockPos center) {
        BlockPos bestLog = null;
        double bestDistance = Double.MAX_VALUE;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int y = -TREE_VERTICAL_BELOW; y <= TREE_VERTICAL_ABOVE; y++) {
            for (int x = -TREE_RADIUS; x <= TREE_RADIUS; x++) {
                for (int z = -TREE_RADIUS; z <= TREE_RADIUS; z++) {
                    mutable.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    // The BlockTags.f_13106_ test comes first, so hasLeavesNear, which reads up to
                    // 648 positions, only runs for blocks that match it.
                    if (!level.m_8055_(mutable).m_204336_(BlockTags.f_13106_) || !hasLeavesNear(level, mutable)) {
                        continue;
                    }

                    double distance = mutable.m_123331_(center);
                    // The strict < keeps the first block found at equal distance; the loops go
                    // from lowest y, then lowest x, then lowest z, so those win ties.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestLog = mutable.m_7949_();
                    }
                }
            }
        }

        return bestLog;
    }

    private static boolean hasLeavesNear(ServerLevel level, BlockPos logPos) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int leaves = 0;

        // Scans 2 below to 5 above and 4 blocks out on x and z, and returns true as soon as the
        // fourth matching block is found.
        for (int y = -2; y <= 5; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    mutable.m_122178_(logPos.m_123341_() + x, logPos.m_123342_() + y, logPos.m_123343_() + z);
                    if (level.m_8055_(mutable).m_204336_(BlockTags.f_13035_) && ++leaves >= 4) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static int countVegetationBlocks(ServerLevel level, BlockPos center) {
        int count = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int y = -2; y <= 3; y++) {
            for (int x = -VEGETATION_RADIUS; x <= VEGETATION_RADIUS; x++) {
                for (int z = -VEGETATION_RADIUS; z <= VEGETATION_RADIUS; z++) {
                    mutable.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    // Stops counting at MIN_VEGETATION_BLOCKS, so the result is never above 5; the
                    // only caller just compares it to that same threshold.
                    if (isVegetation(level.m_8055_(mutable)) && ++count >= MIN_VEGETATION_BLOCKS) {
                        return count;
                    }
                }
            }
        }

        return count;
    }

    private static boolean isVegetation(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50191_)
                || state.m_60713_(Blocks.f_152544_);
    }

    private static Vec3 randomAroundPlayer(ServerPlayer player, RandomSource random) {
        double angle = random.m_188500_() * Math.PI * 2.0D;
        double distance = AMBIENT_MIN_DISTANCE + random.m_188500_() * (AMBIENT_MAX_DISTANCE - AMBIENT_MIN_DISTANCE);
        // The height ranges from 1 block below the player's y to 2 above.
        double y = player.m_20186_() + random.m_188500_() * 3.0D - 1.0D;
        return new Vec3(player.m_20185_() + Math.cos(angle) * distance, y, player.m_20189_() + Math.sin(angle) * distance);
    }

    private static Vec3 jitterAround(Vec3 center, RandomSource random, double horizontal, double vertical) {
        // Each offset is (r - 0.5) * scale with r in [0, 1), so a full width of 1.4 gives at most
        // ±0.7.
        return center.m_82520_(
                (random.m_188500_() - 0.5D) * horizontal,
                (random.m_188500_() - 0.5D) * vertical,
                (random.m_188500_() - 0.5D) * horizontal);
    }

    private static float randomPitch(RandomSource random, float min, float max) {
        return min + random.m_188501_() * (max - min);
    }

    private static int randomDelay(RandomSource random, int minTicks, int maxTicks) {
        // Callers always pass max above min; for example 440 and 1100 give a bound of 661.
        return minTicks + random.m_188503_(maxTicks - minTicks + 1);
    }

    private static final class AmbientState {
        private long nextMovingPlantTick;
        private long nextCaveAmbienceTick;
        /**
         * Records whether the last check was in plant context, so the stop packet goes out only
         * once, on the check where that changes to false.
         */
        private boolean plantContextActive;

        private AmbientState(long gameTime, RandomSource random) {
            this.nextMovingPlantTick = gameTime + randomDelay(random, 11 * CHECK_INTERVAL_TICKS, MOVING_PLANT_MAX_DELAY_TICKS);
            this.nextCaveAmbienceTick = gameTime + randomDelay(random, 8 * CHECK_INTERVAL_TICKS, CAVE_AMBIENCE_MAX_DELAY_TICKS);
        }
    }
}
