// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {
    };
}
