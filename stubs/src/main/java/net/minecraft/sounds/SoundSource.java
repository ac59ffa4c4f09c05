// Stand-in for net.minecraft.sounds.SoundSource (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
