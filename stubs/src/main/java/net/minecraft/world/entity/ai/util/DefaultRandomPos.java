// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** getPosAway: up to ten random spots within 90 degrees of the direction away from avoidPos, the first one a path reaches. */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 avoidPos) {
        Vec3 away = mob.m_20182_().m_82546_(avoidPos);
        double baseAngle = Math.atan2(away.f_82481_, away.f_82479_);
        RandomSource random = mob.m_217043_();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = baseAngle + (random.m_188500_() - 0.5D) * Math.PI;
            double distance = 1.0D + random.m_188500_() * (horizontalRange - 1);
            int dy = random.m_188503_(2 * verticalRange + 1) - verticalRange;
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + Math.cos(angle) * distance, mob.m_20186_() + dy,
                    mob.m_20189_() + Math.sin(angle) * distance);
            Path path = mob.m_21573_().m_7864_(pos, 1);
            if (path != null && path.m_77403_()) {
                return Vec3.m_82539_(path.m_77395_().m_77288_());
            }
        }
        return null;
    }
}
