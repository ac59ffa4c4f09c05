// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.cache.object;

import java.util.List;

/** A geometry file read: its identifier, bone names and cubes ({originX, Y, Z, sizeX, Y, Z} in pixels). */
public record BakedGeoModel(String identifier, List<String> bones, List<double[]> cubes) {
}
