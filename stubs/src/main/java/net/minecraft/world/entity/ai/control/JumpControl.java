// Stand-in for net.minecraft.world.entity.ai.control.JumpControl (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        this.jump = true;
    }

    /** tick: hands the jump to the mob for this tick. */
    public void m_8124_() {
        mob.m_6862_(jump);
        jump = false;
    }
}
