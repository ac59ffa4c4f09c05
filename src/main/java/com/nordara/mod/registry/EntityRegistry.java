/*
 * Registers the mod's entity types through a Forge deferred register keyed by the mod id. It holds
 * one entry, dweller, in the MONSTER category, built from the DwellerEntity constructor and the
 * two size constants. register(eventBus) attaches the register to the bus so the entries are
 * created when the registry event fires.
 */
package com.nordara.mod.registry;

import com.nordara.mod.NordaRa;
import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class EntityRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, NordaRa.MODID);

    private static final float DWELLER_WIDTH = 0.9f;
    private static final float DWELLER_HEIGHT = 2.9f;

    /**
     * DWELLER is a deferred handle, so call get() only after the entity registry event has run on
     * the bus; before that the entry does not exist yet.
     */
    public static final RegistryObject<EntityType<DwellerEntity>> DWELLER =
            ENTITIES.register("dweller", () -> EntityType.Builder
                    .m_20704_(DwellerEntity::new, MobCategory.MONSTER)
                    .m_20699_(DWELLER_WIDTH, DWELLER_HEIGHT)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("dweller"));

    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
    }
}
