// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource(DamageTypes.MOB_ATTACK, attacker, attacker);
    }

    /** playerAttack. */
    public DamageSource m_269075_(Player attacker) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, attacker, attacker);
    }

    /** genericKill: the /kill command's damage. */
    public DamageSource m_287172_() {
        return new DamageSource(DamageTypes.f_286979_, null, null);
    }
}
