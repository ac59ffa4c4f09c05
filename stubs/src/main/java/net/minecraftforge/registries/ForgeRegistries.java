// Stand-in for net.minecraftforge.registries.ForgeRegistries (Forge 47), written for this project's stand-in host.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>("sound_event");

    /** Host side: the registries in the order the registry step fills them. */
    public static List<IForgeRegistry<?>> all() {
        return List.of(SOUND_EVENTS, ENTITY_TYPES);
    }
}
