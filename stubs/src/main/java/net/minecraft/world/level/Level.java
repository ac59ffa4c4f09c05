// Stand-in for net.minecraft.world.level.Level (Minecraft 1.20.1), written for this project's stand-in host.
// Also holds the LevelAccessor, LevelReader, CollisionGetter and EntityGetter members the mod calls.
// The world: a flat terrain of stone, dirt and grass (top block at groundY) under blocks that were set
// by hand; a biome per column; day and game time; sky light from open sky.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create("dimension", "overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("dimension", "the_nether");

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final int groundY;
    private final Map<Long, BlockState[]> placed = new HashMap<>();
    private long lastSectionKey = Long.MIN_VALUE;
    private BlockState[] lastSection;
    private static final BlockState[] NO_SECTION = new BlockState[4096];
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private final Map<BlockPos, Integer> breakProgress = new HashMap<>();
    private final List<Block> drops = new ArrayList<>();
    private Holder<Biome> defaultBiome = Biomes.PLAINS;
    protected final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int groundY) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.groundY = groundY;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /**
     * Night is a fixed window of day time, 13000 to 22999, whereas the game derives it from sky
     * darkening, which rain and thunder also raise.
     */
    public boolean m_46462_() {
        long time = dayTime % 24000L;
        return time >= 13000L && time < 23000L;
    }

    /** Host side: set the time of day. */
    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** Host side: one tick of time. */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    public abstract MinecraftServer m_7654_();

    /**
     * The position is ignored and each call gives a fresh instance, while the game weighs
     * difficulty, day time and the chunk's inhabited time.
     */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    // Blocks

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    private static long column(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /** The set blocks of the 16×16×16 section holding the position; the last one used is kept at hand. */
    private BlockState[] section(int x, int y, int z, boolean create) {
        long sectionKey = key(x >> 4, y >> 4, z >> 4);
        if (sectionKey != lastSectionKey || lastSection == NO_SECTION && create) {
            lastSectionKey = sectionKey;
            lastSection = create ? placed.computeIfAbsent(sectionKey, k -> new BlockState[4096]) : placed.getOrDefault(sectionKey, NO_SECTION);
        }
        return lastSection;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blockAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private BlockState blockAt(int x, int y, int z) {
        if (y < m_141937_() || y >= m_151558_()) {
            return Blocks.AIR.m_49966_();
        }
        BlockState state = section(x, y, z, false)[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
        if (state != null) {
            return state;
        }
        Block block = y > groundY ? Blocks.AIR : y == groundY ? Blocks.f_50440_ : y >= groundY - 3 ? Blocks.DIRT : Blocks.STONE;
        return block.m_49966_();
    }

    /** Host side: place a block (setBlockAndUpdate). */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        section(x, y, z, true)[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] = state;
        columnTop.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        breakProgress.remove(pos.m_7949_());
        return true;
    }

    /** Host side: fill a box of blocks, corners inclusive. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    m_46597_(new BlockPos(x, y, z), block.m_49966_());
                }
            }
        }
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Progress is stored per position and breakerId is ignored, while the game tracks it per
     * breaker id and sends it to nearby players.
     */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress > 9) {
            breakProgress.remove(pos.m_7949_());
        } else {
            breakProgress.put(pos.m_7949_(), progress);
        }
    }

    /** Host side: the break progress shown at a position, or -1. */
    public int getBreakProgress(BlockPos pos) {
        return breakProgress.getOrDefault(pos, -1);
    }

    /**
     * The block always becomes air, even where the game would leave the block of the fluid it
     * held. Drops are listed as blocks here rather than spawned as items, and no break effect is
     * played.
     */
    public boolean m_46953_(BlockPos pos, boolean dropItems, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropItems) {
            drops.add(state.m_60734_());
        }
        return m_46597_(pos.m_7949_(), Blocks.AIR.m_49966_());
    }

    /** Host side: the blocks dropped as items by destroyBlock. */
    public List<Block> getDrops() {
        return drops;
    }

    // Collision and ray casts

    /** Host side: boxes of the colliding blocks that touch the given box. */
    public List<AABB> blockCollisions(AABB box) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = Mth.m_14107_(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_) - 1; y < Math.ceil(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                        AABB block = new AABB(x, y, z, x + 1, y + 1, z + 1);
                        if (block.m_82381_(box)) {
                            boxes.add(block);
                        }
                    }
                }
            }
        }
        return boxes;
    }

    /**
     * The entity is ignored and only block shapes are tested, whereas the game also counts entity
     * collisions and the world border.
     */
    public boolean m_45756_(Entity entity, AABB box) {
        return m_45772_(box);
    }

    public boolean m_45772_(AABB box) {
        return blockCollisions(box).isEmpty();
    }

    /** Walks the blocks along the segment and stops at the first one with a collision shape. */
    @Override
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from;
        Vec3 to = context.to;
        Vec3 delta = to.m_82546_(from);
        int x = Mth.m_14107_(from.f_82479_);
        int y = Mth.m_14107_(from.f_82480_);
        int z = Mth.m_14107_(from.f_82481_);
        int stepX = (int) Math.signum(delta.f_82479_);
        int stepY = (int) Math.signum(delta.f_82480_);
        int stepZ = (int) Math.signum(delta.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82481_);
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0D - (from.f_82479_ - x) : from.f_82479_ - x);
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0D - (from.f_82480_ - y) : from.f_82480_ - y);
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0D - (from.f_82481_ - z) : from.f_82481_ - z);
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                return new BlockHitResult(false);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
            }
        }
        return new BlockHitResult(true);
    }

    // Reader members

    public boolean m_46805_(BlockPos pos) {
        return Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    /**
     * The same height range serves every dimension here, the Nether included, whereas the game's
     * Nether runs from 0 to 256.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    /**
     * Every dimension gets 63 here, while the game's Nether uses 32.
     */
    public int m_5736_() {
        return 63;
    }

    private int topOfColumn(int x, int z) {
        return Math.max(groundY, columnTop.getOrDefault(column(x, z), groundY));
    }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = topOfColumn(x, z); y >= m_141937_(); y--) {
            BlockState state = blockAt(x, y, z);
            boolean counts = switch (type) {
                case WORLD_SURFACE -> !state.m_60795_();
                case MOTION_BLOCKING -> state.m_60734_().collides() || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (state.m_60734_().collides() || !state.m_60819_().m_76178_())
                        && !state.m_204336_(BlockTags.f_13035_);
            };
            if (counts) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    /** Open sky: nothing but air above the position. */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** Sky light only: 15 under open sky by day, 4 at night, 0 under cover. */
    public int m_46803_(BlockPos pos) {
        return m_45527_(pos) ? (m_46462_() ? 4 : 15) : 0;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return biomes.getOrDefault(column(pos.m_123341_(), pos.m_123343_()), defaultBiome);
    }

    /** Host side: the biome of one column, or of every column that was not given one. */
    public void setBiome(int x, int z, Holder<Biome> biome) {
        biomes.put(column(x, z), biome);
    }

    public void setDefaultBiome(Holder<Biome> biome) {
        this.defaultBiome = biome;
    }

    // Sounds

    /** Sends the sound to every player of this level within 16 blocks (16 × volume when louder). */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = volume > 1.0F ? 16.0D * volume : 16.0D;
        for (Player player : m_6907_()) {
            if (player != except && player instanceof ServerPlayer serverPlayer
                    && player.m_20182_().m_82557_(new Vec3(x, y, z)) < range * range) {
                serverPlayer.heardSounds().add(new ServerPlayer.HeardSound(sound, source, new Vec3(x, y, z), volume, pitch));
            }
        }
    }

    // Entities

    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Host side: forget a removed entity. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** The nearest survival or adventure player within range, as the game's getNearestPlayer(entity, range). */
    public Player m_45930_(Entity entity, double range) {
        Player nearest = null;
        double best = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player player : m_6907_()) {
            double distance = player.m_20280_(entity);
            if (!player.m_7500_() && !player.m_5833_() && player.m_6084_() && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }
}
