/*
 * Wires the mod into Forge at load time: the constructor starts GeckoLib, hands the mod event bus
 * to the entity and sound registries, then adds listeners for setup, attributes, spawn placement,
 * renderers and commands, plus per-player tick and logout handlers on the game event bus. The
 * registry entry for the dweller is only read inside those listeners, which run later in the
 * loading lifecycle once registration has happened. Natural spawning is switched off through the
 * placement rule, and the dweller gets its attributes from DwellerEntity.createAttributes.
 * Renderer registration is skipped outside the client.
 */
package com.nordara.mod;

import com.mojang.logging.LogUtils;
import com.nordara.mod.client.renderer.DwellerRenderer;
import com.nordara.mod.command.DwellerCommands;
import com.nordara.mod.entity.DwellerEncounterSpawnHandler;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.EntityRegistry;
import com.nordara.mod.registry.SoundRegistry;
import com.nordara.mod.sound.DwellerAmbientSoundHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

import software.bernie.geckolib.GeckoLib;

@Mod(NordaRa.MODID)
public class NordaRa {
    public static final String MODID = "nordara";
    private static final Logger LOGGER = LogUtils.getLogger();

    public NordaRa(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();

        // GeckoLib is started before the registries are handed the bus, ahead of any registration
        // that relies on it.
        GeckoLib.initialize();

        EntityRegistry.register(modEventBus);
        SoundRegistry.register(modEventBus);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(this::registerSpawnPlacements);
        // DwellerRenderer pulls in client-only rendering classes, so on a dedicated server the
        // listener is never added and those classes are never loaded.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(this::registerRenderers);
        }
        // Commands, tick and logout are game events, so they go on the global Forge bus rather
        // than the mod bus used above.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        // Both handlers register a tick listener paired with a logout listener, so their
        // per-player work is driven each tick and can be dropped when the player leaves.
        MinecraftForge.EVENT_BUS.addListener(DwellerEncounterSpawnHandler::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(DwellerEncounterSpawnHandler::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(DwellerAmbientSoundHandler::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(DwellerAmbientSoundHandler::onPlayerLoggedOut);
    }

    /**
     * Builds an id in this mod's namespace; e.g. id("geo/dweller.geo.json") gives
     * nordara:geo/dweller.geo.json. The path must be a valid resource path (lowercase, no
     * spaces), or the factory throws.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * REPLACE overrides any placement already registered for the dweller type, so the always-false
     * predicate below is the one that applies.
     */
    private void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // Natural spawning is always rejected; dwellers only appear through the encounter handler
        event.register(
                EntityRegistry.DWELLER.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, level, spawnType, pos, random) -> false,
                SpawnPlacementRegisterEvent.Operation.REPLACE
        );
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // The attribute builder from createAttributes is turned into the finished supplier the
        // event expects before it is stored for the dweller type.
        event.put(EntityRegistry.DWELLER.get(), DwellerEntity.createAttributes().m_22265_());
    }

    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EntityRegistry.DWELLER.get(), DwellerRenderer::new);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        DwellerCommands.register(event.getDispatcher());
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("The One Who Slashes Initializing...");
    }
}
