/*
 * Registers the /dweller operator command with status, tp and spawnalerts branches. status and tp
 * both scan the loaded entities of every server level for dwellers that are alive and not removed,
 * pair each with the level it was found in, and order them by squared distance from the caller.
 * Dwellers in another dimension get the largest possible distance, so they always sort after those
 * in the caller's level. spawnalerts only passes a per-player flag through to DwellerEntity.
 * status runs for any source with a level and position, while tp and spawnalerts need a player.
 */
package com.nordara.mod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nordara.mod.entity.DwellerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class DwellerCommands {

    /**
     * Caps the per-dweller lines in status output; with 11 dwellers, 8 lines are printed followed
     * by "...and 3 more."
     */
    private static final int MAX_STATUS_LINES = 8;

    private DwellerCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only sources that pass the level-2 permission check can run it; bare spawnalerts flips
        // the flag, while on and off set it explicitly.
        dispatcher.register(Commands.m_82127_("dweller")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status")
                        .executes(context -> showStatus(context.getSource())))
                .then(Commands.m_82127_("tp")
                        .executes(context -> teleportToDweller(context.getSource())))
                .then(Commands.m_82127_("spawnalerts")
                        .executes(context -> toggleSpawnAlerts(context.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setSpawnAlerts(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setSpawnAlerts(context.getSource(), false)))));
    }

    /**
     * DwellerEntity returns the new state after flipping it, and that value drives the reply text.
     */
    private static int toggleSpawnAlerts(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        boolean enabled = DwellerEntity.toggleSpawnAttemptAlerts(player);
        source.m_288197_(() -> Component.m_237113_("Dweller spawn debug alerts "
                + (enabled ? "enabled" : "disabled") + "."), false);
        return 1;
    }

    private static int setSpawnAlerts(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        DwellerEntity.setSpawnAttemptAlerts(player, enabled);
        source.m_288197_(() -> Component.m_237113_("Dweller spawn debug alerts "
                + (enabled ? "enabled" : "disabled") + "."), false);
        return 1;
    }

    /**
     * Returns the number of dwellers found, or 0 when none are loaded, so the command result
     * reflects the count.
     */
    private static int showStatus(CommandSourceStack source) {
        List<DwellerEntry> dwellers = findLiveDwellers(source.m_81377_());
        if (dwellers.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No live dwellers are currently loaded."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Live dwellers loaded: " + dwellers.size()), false);

        // Uses the source's own level and position rather than a player's, so status also works
        // when no player is behind the command.
        ServerLevel sourceLevel = source.m_81372_();
        Vec3 sourcePos = source.m_81371_();
        // Sorting in place is fine because findLiveDwellers builds a fresh list on each call.
        dwellers.sort(Comparator.comparingDouble(entry -> distanceForSort(entry, sourceLevel, sourcePos)));

        int shown = Math.min(MAX_STATUS_LINES, dwellers.size());
        for (int i = 0; i < shown; i++) {
            // Copied into a new local because the lambda below needs an effectively final value
            // and i changes every iteration.
            int index = i + 1;
            DwellerEntry entry = dwellers.get(i);
            source.m_288197_(() -> Component.m_237113_(formatStatusLine(index, entry, sourceLevel, sourcePos)), false);
        }

        if (dwellers.size() > shown) {
            int hidden = dwellers.size() - shown;
            source.m_288197_(() -> Component.m_237113_("...and " + hidden + " more."), false);
        }

        return dwellers.size();
    }

    private static int teleportToDweller(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        List<DwellerEntry> dwellers = findLiveDwellers(source.m_81377_());
        if (dwellers.isEmpty()) {
            source.m_81352_(Component.m_237113_("No live dwellers are currently loaded."));
            return 0;
        }

        ServerLevel sourceLevel = player.m_284548_();
        Vec3 sourcePos = player.m_20182_();
        // orElseThrow cannot fire because the empty case returned above. On ties, such as when
        // every dweller is in another dimension and all distances equal Double.MAX_VALUE, the
        // first one found in the level scan wins.
        DwellerEntry target = dwellers.stream()
                .min(Comparator.comparingDouble(entry -> distanceForSort(entry, sourceLevel, sourcePos)))
                .orElseThrow();

        DwellerEntity dweller = target.dweller();
        // Passing the dweller's own level lets the teleport cross dimensions, and the player keeps
        // their current yaw and pitch.
        player.m_8999_(target.level(), dweller.m_20185_(), dweller.m_20186_(), dweller.m_20189_(), player.m_146908_(), player.m_146909_());
        source.m_288197_(() -> Component.m_237113_("Teleported to dweller at " + formatPosition(dweller)
                + " in " + target.level().m_46472_().m_135782_()), true);
        return 1;
    }

    /**
     * Iterates every server level and each entity loaded in it, so dwellers in unloaded chunks are
     * never listed.
     */
    private static List<DwellerEntry> findLiveDwellers(MinecraftServer server) {
        List<DwellerEntry> dwellers = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof DwellerEntity dweller && dweller.m_6084_() && !dweller.m_213877_()) {
                    dwellers.add(new DwellerEntry(dweller, level));
                }
            }
        }
        return dwellers;
    }

    /**
     * Returns squared distance, which orders the same as true distance without a square root. For
     * example, a dweller 3 blocks east and 4 blocks north gives 25.
     */
    private static double distanceForSort(DwellerEntry entry, ServerLevel sourceLevel, Vec3 sourcePos) {
        if (entry.level() != sourceLevel) {
            return Double.MAX_VALUE;
        }
        return entry.dweller().m_20182_().m_82557_(sourcePos);
    }

    private static String formatStatusLine(int index, DwellerEntry entry, ServerLevel sourceLevel, Vec3 sourcePos) {
        DwellerEntity dweller = entry.dweller();
        // The square root only happens here for display, so 25 becomes "5.0 blocks"; a dweller in
        // another level shows "different dimension" instead.
        String distance = entry.level() == sourceLevel
                ? String.format(Locale.ROOT, "%.1f blocks", Math.sqrt(dweller.m_20182_().m_82557_(sourcePos)))
                : "different dimension";
        return String.format(
                Locale.ROOT,
                "#%d %s %s at %s in %s, %s",
                index,
                dweller.getBehaviorType().name().toLowerCase(Locale.ROOT),
                formatSpawnType(dweller.getSpawnType()),
                formatPosition(dweller),
                entry.level().m_46472_().m_135782_(),
                distance);
    }

    private static String formatPosition(DwellerEntity dweller) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", dweller.m_20185_(), dweller.m_20186_(), dweller.m_20189_());
    }

    /**
     * A null spawn type reads "spawn=unknown"; any other type is its lowercased enum name, so
     * COMMAND gives "spawn=command".
     */
    private static String formatSpawnType(MobSpawnType spawnType) {
        if (spawnType == null) {
            return "spawn=unknown";
        }
        if (spawnType == MobSpawnType.NATURAL) {
            return "spawn=natural";
        }
        return "spawn=" + spawnType.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the level each dweller was found in, so distance checks and output compare level
     * references directly instead of looking them up again.
     */
    private record DwellerEntry(DwellerEntity dweller, ServerLevel level) {
    }
}
