// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public interface DamageTypes {
    ResourceKey<DamageType> f_286979_ = ResourceKey.create("damage_type", "generic_kill");
    ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create("damage_type", "mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create("damage_type", "player_attack");
}
