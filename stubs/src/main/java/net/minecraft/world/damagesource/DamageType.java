// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
