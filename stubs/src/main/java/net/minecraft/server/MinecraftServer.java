// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.20.1 with Forge's server events), written for this project's stand-in host.
// A server with an overworld and a nether, its players and its command dispatcher; each tick runs
// Forge's server tick START, the levels, the players, then server tick END.
package net.minecraft.server;

import java.io.File;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    /** The flat worlds' top block; players stand one above it. */
    public static final int GROUND_Y = 63;

    private final File serverDirectory;
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.overworld = new ServerLevel(this, Level.f_46428_, GROUND_Y);
        this.nether = new ServerLevel(this, Level.NETHER, GROUND_Y);
        this.nether.setDefaultBiome(net.minecraft.world.level.biome.Biomes.NETHER_WASTES);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld, nether);
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel nether() {
        return nether;
    }

    public File m_129971_(String name) {
        return new File(serverDirectory, name);
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Host side: a player joins the overworld at the spawn point. */
    public ServerPlayer joinPlayer(String name, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(overworld, name, permissionLevel);
        player.m_7678_(0.5D, GROUND_Y + 1, 0.5D, 0.0F, 0.0F);
        player.m_6853_(true);
        overworld.m_7967_(player);
        playerList.m_11314_().add(player);
        return player;
    }

    /** Host side: the player leaves; Forge's logged-out event is posted first, then the player is removed from its level. */
    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_146870_();
        playerList.m_11314_().remove(player);
    }

    /** Host side: run a typed command as the player; an error is sent to the player in red. */
    public int runCommand(ServerPlayer player, String command) {
        try {
            return dispatcher.execute(command, new CommandSourceStack(player, player.permissionLevel()));
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_(e.getMessage()).withColor("red"));
            return 0;
        }
    }

    /** Host side: one server tick. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        nether.tick();
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            player.f_19797_++;
            player.m_8119_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
