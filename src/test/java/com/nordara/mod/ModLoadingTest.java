/*
 * Boots the test world once and checks what the mod sets up at start: two initialization lines on
 * standard error, the dweller entity type with its size and category, four attribute values of a
 * new dweller, twelve sound events in the nordara namespace, a refused natural placement, and a
 * dweller command tree that a permission-0 player cannot reach. Standard error is captured only
 * around the boot, so both messages must be printed while TestWorld.boot runs.
 */
package com.nordara.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.registry.EntityRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @TempDir
    File dir;

    @Test
    void theStartLoadsTheModItsSoundsCommandsAndVoicePlugin() {
        // The original stream is kept so the finally block puts it back even if the boot throws;
        // otherwise later output in the same JVM would go into the byte buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on so every printed line is in the buffer before log.toString() is read.
        System.setErr(new PrintStream(log, true));
        TestWorld world;
        try {
            world = TestWorld.boot(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("The One Who Slashes Initializing..."), log::toString);
        assertTrue(log.toString().contains("The One Who Slashes voice chat integration is ready"), log::toString);

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(NordaRa.id("dweller"));
        assertSame(EntityRegistry.DWELLER.get(), type);
        assertEquals(0.9F, type.getDimensions().f_20377_);
        assertEquals(2.9F, type.getDimensions().f_20378_);
        assertEquals(MobCategory.MONSTER, type.m_20674_());

        DwellerEntity dweller = EntityRegistry.DWELLER.get().m_20615_(world.level);
        assertEquals(30.0D, dweller.m_21133_(Attributes.f_22276_));
        assertEquals(0.35D, dweller.m_21133_(Attributes.f_22279_), 1.0E-9D);
        assertEquals(10.0D, dweller.m_21133_(Attributes.f_22281_));
        assertEquals(512.0D, dweller.m_21133_(Attributes.f_22277_));

        List<ResourceLocation> sounds = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                .filter(key -> key.getNamespace().equals("nordara")).toList();
        assertEquals(12, sounds.size());
        // Each sound's registry key must equal the location held by the event itself, so an event
        // registered under one name but built with another fails here.
        sounds.forEach(key -> assertEquals(key, ForgeRegistries.SOUND_EVENTS.getValue(key).m_11660_()));

        // The placement check for a natural spawn at 5, 64, 5 must come back false.
        assertFalse(SpawnPlacements.m_217074_(EntityRegistry.DWELLER.get(), world.level, MobSpawnType.NATURAL,
                new BlockPos(5, 64, 5), RandomSource.m_216327_()));

        // The node exists in the dispatcher, yet a guest at permission level 0 gets result 0 and
        // the unknown-command reply, so the command is present but not usable at that level.
        assertNotNull(world.server.dispatcher().getRoot().getChild("dweller"));
        ServerPlayer guest = world.server.joinPlayer("Guest", 0);
        assertEquals(0, world.server.runCommand(guest, "dweller status"));
        assertTrue(guest.messages().get(0).getString().startsWith("Unknown or incomplete command"));
    }
}
