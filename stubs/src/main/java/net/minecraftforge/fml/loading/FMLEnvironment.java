// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (Forge 47), written for this project's stand-in host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side being loaded; the host's loader sets it before it constructs the mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
