// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation (Minecraft 1.20.1), written for this project's stand-in host.
// Paths come from an A* search over the block grid for the mob's current box: a node is a spot where
// the box fits with solid ground below; moves go to the four neighbours, one block up, or down at most
// three. Water nodes are left out while the mob's water malus is negative. The search stays within the
// follow range and visits at most 16 nodes per block of it.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public class GroundPathNavigation extends PathNavigation {
    private static final int MAX_DROP = 3;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    public Path m_7864_(BlockPos target, int accuracy) {
        double range = f_26494_.m_21133_(Attributes.f_22277_);
        BlockPos start = ground(f_26494_.m_20183_(), 4);
        BlockPos found = ground(target, 16);
        BlockPos goal = found != null ? found : target;
        if (start == null) {
            return null;
        }
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        Map<BlockPos, Double> costs = new HashMap<>();
        PriorityQueue<Open> open = new PriorityQueue<>();
        costs.put(start, 0.0D);
        open.add(new Open(start, 0.0D, distance(start, goal)));
        BlockPos best = start;
        int visited = 0;
        int maxVisited = (int) (range * 16.0D);
        while (!open.isEmpty() && visited++ < maxVisited) {
            Open current = open.poll();
            BlockPos pos = current.pos;
            if (current.cost > costs.get(pos)) {
                continue;
            }
            if (distance(pos, goal) < distance(best, goal)) {
                best = pos;
            }
            if (manhattan(pos, goal) <= accuracy) {
                return path(parents, pos, true);
            }
            if (Math.sqrt(pos.m_123331_(start)) >= range) {
                continue;
            }
            // Only the four straight neighbours are tried; the game's walk evaluator also steps
            // diagonally.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = step(pos, direction);
                if (next == null) {
                    continue;
                }
                // Each step costs 1, plus 0.5 for a climb, where the game adds each block type's
                // pathfinding malus, so here the malus table matters only through the sign checked
                // for water.
                double cost = current.cost + 1.0D + (next.m_123342_() > pos.m_123342_() ? 0.5D : 0.0D);
                if (cost < costs.getOrDefault(next, Double.MAX_VALUE)) {
                    costs.put(next, cost);
                    parents.put(next, pos);
                    open.add(new Open(next, cost, cost + distance(next, goal)));
                }
            }
        }
        return path(parents, best, false);
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.sqrt(a.m_123331_(b));
    }

    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    private static Path path(Map<BlockPos, BlockPos> parents, BlockPos end, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (BlockPos pos = end; pos != null; pos = parents.get(pos)) {
            nodes.add(new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        }
        Collections.reverse(nodes);
        return new Path(nodes, reached);
    }

    /** The standable spot at or below the position (a position inside a block looks upward), or null. */
    private BlockPos ground(BlockPos pos, int depth) {
        for (int up = 0; up <= 2 && !f_26495_.m_8055_(pos).m_60812_(f_26495_, pos).m_83281_(); up++) {
            pos = pos.m_7494_();
        }
        for (int down = 0; down <= depth; down++) {
            BlockPos below = pos.m_6625_(down);
            if (standable(below)) {
                return below;
            }
        }
        return null;
    }

    private BlockPos step(BlockPos from, Direction direction) {
        BlockPos side = from.m_121945_(direction);
        if (standable(side)) {
            return side;
        }
        if (fits(from.m_7494_(), 0) && standable(side.m_7494_())) {
            return side.m_7494_();
        }
        // The drop limit is fixed at 3, where the game uses the mob's max fall distance: 3 without
        // a target, and possibly more with one, depending on its health.
        for (int drop = 1; drop <= MAX_DROP; drop++) {
            BlockPos below = side.m_6625_(drop);
            if (!fits(below, drop)) {
                return null;
            }
            if (standable(below)) {
                return below;
            }
        }
        return null;
    }

    private boolean fits(BlockPos pos, int extraHeight) {
        double half = f_26494_.m_20205_() / 2.0D - 1.0E-3D;
        AABB box = new AABB(pos.m_123341_() + 0.5D - half, pos.m_123342_() + 1.0E-3D, pos.m_123343_() + 0.5D - half,
                pos.m_123341_() + 0.5D + half, pos.m_123342_() + f_26494_.m_20206_() + extraHeight, pos.m_123343_() + 0.5D + half);
        return f_26495_.m_45772_(box);
    }

    private boolean standable(BlockPos pos) {
        BlockPos below = pos.m_7495_();
        if (!fits(pos, 0) || f_26495_.m_8055_(below).m_60812_(f_26495_, below).m_83281_()) {
            return false;
        }
        return f_26494_.m_21439_(BlockPathTypes.WATER) >= 0.0F
                || !f_26495_.m_6425_(pos).m_205070_(FluidTags.f_13131_) && !f_26495_.m_6425_(below).m_205070_(FluidTags.f_13131_);
    }

    private record Open(BlockPos pos, double cost, double estimate) implements Comparable<Open> {
        @Override
        public int compareTo(Open other) {
            return Double.compare(estimate, other.estimate);
        }
    }
}
