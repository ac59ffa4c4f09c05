// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
