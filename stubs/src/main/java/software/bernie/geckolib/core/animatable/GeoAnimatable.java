// Stand-in for software.bernie.geckolib.core.animatable.GeoAnimatable (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** Animation clock in ticks; here wall-clock time at 20 ticks a second unless overridden. */
    default double getTick(Object object) {
        return System.nanoTime() / 50_000_000d;
    }
}
