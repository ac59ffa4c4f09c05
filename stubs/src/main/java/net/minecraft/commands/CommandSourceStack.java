// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft 1.20.1), written for this project's stand-in host.
// A player's command source: its permission level, level and position; feedback goes to that player.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The flag is ignored; the game also tells operators when true.
 */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer m_81377_() {
        // From the player, as are level and position; the game's source works without one.
        return player.m_284548_().m_7654_();
    }

    public ServerLevel m_81372_() {
        return player.m_284548_();
    }

    public Vec3 m_81371_() {
        return player.m_20182_();
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        player.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        player.m_213846_(Component.m_237113_(message.getString()).withColor("red"));
    }
}
