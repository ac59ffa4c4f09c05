// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft 1.20.1), written for this project's stand-in host.
// Follows a path node by node through the mob's move control.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** createPath to a block, reaching within the given Manhattan distance; null when none can be made. */
    public abstract Path m_7864_(BlockPos target, int accuracy);

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(m_6570_(entity, 1), speed);
    }

    public Path m_6570_(Entity entity, int accuracy) {
        return m_7864_(entity.m_20183_(), accuracy);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        return true;
    }

    /** tick: skip the nodes already reached, then steer toward the next one. */
    public void m_7638_() {
        if (m_26571_()) {
            return;
        }
        double reach = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0F : 0.75F - f_26494_.m_20205_() / 2.0F;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        double dx = node.f_77271_ + 0.5D - f_26494_.m_20185_();
        double dz = node.f_77273_ + 0.5D - f_26494_.m_20189_();
        if (Math.abs(dx) < reach && Math.abs(dz) < reach && Math.abs(node.f_77272_ - f_26494_.m_20186_()) < 1.0D) {
            f_26496_.m_77374_();
        }
        if (!m_26571_()) {
            node = f_26496_.m_77375_(f_26496_.m_77399_());
            f_26494_.m_21566_().m_6849_(node.f_77271_ + 0.5D, node.f_77272_, node.f_77273_ + 0.5D, f_26497_);
        }
    }
}
