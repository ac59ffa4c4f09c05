// Stand-in for software.bernie.geckolib.util.GeckoLibUtil (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public class GeckoLibUtil {
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache(animatable) { };
    }
}
