// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    final int id;
    final EntityDataSerializer<T> serializer;

    EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }
}
