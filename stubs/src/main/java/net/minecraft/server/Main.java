// Stand-in for net.minecraft.server.Main (Minecraft 1.20.1 dedicated server start), written for this project's stand-in host.
// Boots the stand-in server with the mods and the voice chat mod, joins one player and runs 20 ticks a
// second; each console line runs as that player's command, and what the player is sent is printed.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import de.maxhenkel.voicechat.plugins.PluginManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private static final String END_OF_INPUT = "\u0000eof";

    public final ModLoader mods;
    public final MinecraftServer server;
    public final PluginManager voiceChat = new PluginManager();

    private Main(File serverDirectory, Dist dist) {
        this.mods = ModLoader.load(dist);
        this.server = new MinecraftServer(serverDirectory);
        this.voiceChat.loadPlugins(mods.modClasses());
        this.voiceChat.serverStarted();
    }

    /** Loads the mods for the side, creates the server in its folder and starts the voice chat mod's plugins. */
    public static Main boot(File serverDirectory, Dist dist) {
        return new Main(serverDirectory, dist);
    }

    /** Host side: the server stops; the voice chat mod tells its plugins. */
    public void stop() {
        voiceChat.serverStopped();
    }

    public static void main(String[] args) throws Exception {
        Main host = boot(new File(args.length > 0 ? args[0] : "run"), Dist.DEDICATED_SERVER);
        host.server.m_129783_().setDayTime(13000L);
        ServerPlayer player = host.server.joinPlayer("Player", 2);
        System.out.println("Player joined the overworld at night (permission level 2). Type commands, e.g. dweller status");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END_OF_INPUT);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        int shownMessages = 0;
        int shownSounds = 0;
        boolean endOfInput = false;
        while (!endOfInput) {
            long tickStart = System.nanoTime();
            for (String line; !endOfInput && (line = lines.poll()) != null; ) {
                endOfInput = line.equals(END_OF_INPUT);
                if (!endOfInput && !line.isBlank()) {
                    host.server.runCommand(player, line.trim());
                }
            }
            host.server.tick();
            for (; shownMessages < player.messages().size(); shownMessages++) {
                System.out.println("[chat] " + player.messages().get(shownMessages).getString());
            }
            for (; shownSounds < player.heardSounds().size(); shownSounds++) {
                ServerPlayer.HeardSound sound = player.heardSounds().get(shownSounds);
                System.out.println("[sound] " + sound.sound() + " at " + sound.position());
            }
            long sleep = 50_000_000L - (System.nanoTime() - tickStart);
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        host.server.logout(player);
        host.stop();
        System.out.println("Stopped.");
    }
}
