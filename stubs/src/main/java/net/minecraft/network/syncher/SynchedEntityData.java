// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /** Ids count on from those of the superclasses, as in the game. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (ID_COUNTS.containsKey(c)) {
                id = ID_COUNTS.get(c);
                break;
            }
        }
        id = Math.max(id, ID_COUNTS.getOrDefault(owner, id));
        // No cap here; the game rejects ids above 254.
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id)) {
            throw new IllegalArgumentException("Duplicate id value for " + key.id + "!");
        }
        values.put(key.id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id)) {
            throw new IllegalStateException("Unknown entity data " + key.id);
        }
        return (T) values.get(key.id);
    }

    /**
     * Only stores; the game's set also flags the change for syncing and calls onSyncedDataUpdated
     * on the entity.
     */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id)) {
            throw new IllegalStateException("Unknown entity data " + key.id);
        }
        values.put(key.id, value);
    }
}
