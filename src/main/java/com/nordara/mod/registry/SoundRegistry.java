/*
 * Declares the mod's sound events in a Forge deferred register keyed by the mod id. Each field is
 * one named entry, and DwellerAmbientSoundHandler reads some of them through get() when it builds
 * sound packets. register(eventBus) hooks the register to the bus so the entries are created
 * during the registry event.
 */
package com.nordara.mod.registry;

import com.nordara.mod.NordaRa;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class SoundRegistry {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, NordaRa.MODID);

    public static final RegistryObject<SoundEvent> BREATHING_1 = registerSound("breathing_1");

    public static final RegistryObject<SoundEvent> SCRATCH_1 = registerSound("scratch_1");
    public static final RegistryObject<SoundEvent> SCRATCH_2 = registerSound("scratch_2");
    public static final RegistryObject<SoundEvent> SCRATCHING = registerSound("scratching");

    public static final RegistryObject<SoundEvent> MOVING_PLANT = registerSound("moving_plant");

    public static final RegistryObject<SoundEvent> CHASE_1 = registerSound("chase_1");

    public static final RegistryObject<SoundEvent> CHASE_STEP_1 = registerSound("chase_step_1");
    public static final RegistryObject<SoundEvent> CHASE_STEP_2 = registerSound("chase_step_2");
    public static final RegistryObject<SoundEvent> CHASE_STEP_3 = registerSound("chase_step_3");
    public static final RegistryObject<SoundEvent> CHASE_STEP_4 = registerSound("chase_step_4");

    public static final RegistryObject<SoundEvent> FLEE_1 = registerSound("flee_1");

    public static final RegistryObject<SoundEvent> SPOTTED = registerSound("spotted");

    /**
     * One name serves as both the registry path and the argument to NordaRa.id, so the sound's id
     * and its entry stay the same string; the handler relies on this when it stops moving_plant
     * with NordaRa.id("moving_plant"). The supplier runs only when the registry event fires, not
     * when the field initializes.
     */
    private static RegistryObject<SoundEvent> registerSound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(NordaRa.id(name)));
    }

    /**
     * The static fields above run their register calls when the class loads, which is before this
     * line can run, so every entry is added before the register is attached to the bus; keep new
     * sounds as static fields to preserve that order.
     */
    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
