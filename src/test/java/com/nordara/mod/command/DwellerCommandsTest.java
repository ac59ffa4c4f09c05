/*
 * Drives the dweller command tree as a permission-2 player at 0.5, 0.5 and checks its text
 * replies. Status lists live dwellers nearest first with other dimensions last and caps the list
 * at eight lines; tp goes to the nearest and can cross dimensions; spawnalerts toggles spawn
 * alerts that a cooldown throttles; malformed input and too low a permission level are refused.
 * Each test boots a fresh world, so dwellers and alert state do not carry between tests.
 */
package com.nordara.mod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.mod.TestWorld;
import com.nordara.mod.entity.DwellerEntity;
import com.nordara.mod.entity.DwellerEntity.BehaviorType;
import com.nordara.mod.registry.EntityRegistry;

import java.io.File;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DwellerCommandsTest {
    @TempDir
    File dir;
    TestWorld world;
    ServerPlayer player;

    @BeforeEach
    void boot() {
        world = TestWorld.boot(dir);
        player = world.join("Steve", 0.5D, 0.5D);
    }

    /**
     * Returns only the messages this command added, by slicing from the count taken before it ran.
     */
    private List<String> run(String command) {
        int before = player.messages().size();
        world.server.runCommand(player, command);
        return player.messages().subList(before, player.messages().size()).stream().map(Component::getString).toList();
    }

    /**
     * Like TestWorld.dweller but for any level, which the nether cases need; y is fixed at 64.
     */
    private DwellerEntity dweller(ServerLevel level, BehaviorType behavior, double x, double z) {
        DwellerEntity dweller = EntityRegistry.DWELLER.get().m_20615_(level);
        dweller.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        dweller.setBehaviorType(behavior);
        level.m_7967_(dweller);
        return dweller;
    }

    @Test
    void statusListsNearestFirstAndTpGoesToTheNearestDweller() {
        assertEquals(List.of("No live dwellers are currently loaded."), run("dweller status"));
        // With nothing loaded, tp returns 0 and gives the same text as status, coloured red.
        assertEquals(0, world.server.runCommand(player, "dweller tp"));
        Component failure = player.messages().get(player.messages().size() - 1);
        assertEquals("No live dwellers are currently loaded.", failure.getString());
        assertEquals("red", ((MutableComponent) failure).color());

        dweller(world.server.nether(), BehaviorType.PEEK, 1.5D, 1.5D);
        dweller(world.level, BehaviorType.STARE, 30.5D, 0.5D);
        DwellerEntity near = dweller(world.level, BehaviorType.STALK_CHASE, 10.5D, 0.5D);
        // Only this dweller has its spawn set up with MobSpawnType.NATURAL, which is why status
        // reports spawn=natural for it and spawn=unknown for the other two.
        near.m_6518_(world.level, world.level.m_6436_(near.m_20183_()), MobSpawnType.NATURAL, null, null);

        // Distances are from the player at 0.5, 0.5: 10.5 - 0.5 = 10.0 and 30.5 - 0.5 = 30.0
        // blocks. The nether dweller sorts last with no distance, although at 1.5, 1.5 it would be
        // the nearest by coordinates.
        assertEquals(List.of("Live dwellers loaded: 3",
                "#1 stalk_chase spawn=natural at 10.5 64.0 0.5 in minecraft:overworld, 10.0 blocks",
                "#2 stare spawn=unknown at 30.5 64.0 0.5 in minecraft:overworld, 30.0 blocks",
                "#3 peek spawn=unknown at 1.5 64.0 1.5 in minecraft:the_nether, different dimension"), run("dweller status"));

        assertEquals(List.of("Teleported to dweller at 10.5 64.0 0.5 in minecraft:overworld"), run("dweller tp"));
        assertEquals(10.5D, player.m_20185_());
    }

    @Test
    void tpCrossesDimensionsWhenNoDwellerSharesThePlayers() {
        // With the only dweller in the nether, tp moves the player into that level, and the
        // nether's player list holds them afterwards.
        dweller(world.server.nether(), BehaviorType.PEEK, 40.5D, 3.5D);
        assertEquals(List.of("Teleported to dweller at 40.5 64.0 3.5 in minecraft:the_nether"), run("dweller tp"));
        assertSame(world.server.nether(), player.m_9236_());
        assertTrue(world.server.nether().m_6907_().contains(player));
    }

    @Test
    void statusShowsEightLinesThenACount() {
        // Eleven dwellers give a header, eight numbered lines and a closing line for the 11 - 8 =
        // 3 not shown, ten lines in all.
        for (int i = 0; i < 11; i++) {
            dweller(world.level, BehaviorType.STARE, 5.5D + i, 0.5D);
        }
        List<String> lines = run("dweller status");
        assertEquals(10, lines.size());
        assertTrue(lines.get(8).startsWith("#8 stare"));
        assertEquals("...and 3 more.", lines.get(9));
    }

    @Test
    void spawnAlertsToggleAndArriveAtMostOnceEachTwentyTicks() {
        // With no argument the command flips the current state; on and off set it outright.
        assertEquals(List.of("Dweller spawn debug alerts enabled."), run("dweller spawnalerts"));
        assertEquals(List.of("Dweller spawn debug alerts disabled."), run("dweller spawnalerts"));
        assertEquals(List.of("Dweller spawn debug alerts enabled."), run("dweller spawnalerts on"));

        int before = player.messages().size();
        // The second alert falls inside the 20-tick cooldown the first one started and is dropped;
        // the true flag sends the third anyway, and after 20 ticks the fourth goes through.
        DwellerEntity.notifySpawnAttempt(world.level, "first");
        DwellerEntity.notifySpawnAttempt(world.level, "held back by the cooldown");
        DwellerEntity.notifySpawnAttempt(world.level, "bypass", true);
        world.tick(20);
        DwellerEntity.notifySpawnAttempt(world.level, "after the cooldown");
        assertEquals(List.of("first", "bypass", "after the cooldown"), player.messages().subList(before, player.messages().size())
                .stream().map(Component::getString).toList());

        assertEquals(List.of("Dweller spawn debug alerts disabled."), run("dweller spawnalerts off"));
        world.tick(20);
        // With alerts off, the last message is still the disable reply, so the attempt sent
        // nothing.
        DwellerEntity.notifySpawnAttempt(world.level, "not sent");
        assertEquals("Dweller spawn debug alerts disabled.", player.messages().get(player.messages().size() - 1).getString());
    }

    @Test
    void unknownIncompleteAndUnpermittedCommandsAreRefused() {
        // Three malformed forms each return 0 with the unknown-or-incomplete reply; a permission-1
        // guest gets the same reply even for a valid subcommand.
        ServerPlayer guest = world.server.joinPlayer("Guest", 1);
        for (String command : List.of("dweller", "dweller nope", "dweller spawnalerts maybe")) {
            assertEquals(0, world.server.runCommand(player, command));
            assertTrue(player.messages().get(player.messages().size() - 1).getString().startsWith("Unknown or incomplete command"));
        }
        assertEquals(0, world.server.runCommand(guest, "dweller spawnalerts on"));
        assertTrue(guest.messages().get(0).getString().startsWith("Unknown or incomplete command"));
    }
}
