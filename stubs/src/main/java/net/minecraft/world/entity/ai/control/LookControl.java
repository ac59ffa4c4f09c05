// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft 1.20.1), written for this project's stand-in host.
// Turns the head toward the wanted point at the given speeds, within the mob's head range of its body.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24946_(double x, double y, double z) {
        setLookAt(x, y, z, mob.m_21529_(), 40.0F);
    }

    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        setLookAt(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), maxYaw, maxPitch);
    }

    private void setLookAt(double x, double y, double z, float maxYaw, float maxPitch) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = maxYaw;
        this.xMaxRotAngle = maxPitch;
        this.lookAtCooldown = 2;
    }

    /** tick. */
    public void m_8128_() {
        // The game resets the pitch to 0 at the start of each tick; here the previous pitch
        // carries over.
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20188_();
            double dz = wantedZ - mob.m_20189_();
            // With zero horizontal offset this still gives -90, where the game leaves the yaw
            // unchanged.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
            float pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0D / Math.PI);
            mob.f_20885_ = Mth.m_14148_(mob.f_20885_, yaw, yMaxRotSpeed);
            mob.m_146926_(Mth.m_14148_(mob.m_146909_(), pitch, xMaxRotAngle));
        } else {
            mob.f_20885_ = Mth.m_14148_(mob.f_20885_, mob.f_20883_, 10.0F);
        }
        float headToBody = Mth.m_14118_(mob.f_20883_, mob.f_20885_);
        if (Math.abs(headToBody) > mob.m_8085_()) {
            mob.f_20885_ = mob.f_20883_ + Math.signum(headToBody) * mob.m_8085_();
        }
    }
}
