// Stand-in for net.minecraftforge.api.distmarker.Dist (Forge 47), written for this project's stand-in host.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
