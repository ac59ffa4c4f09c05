// Stand-in for software.bernie.geckolib.animatable.GeoEntity (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    /**
     * Triggers a triggerable animation on the named controller, or on every controller that has it
     * when controllerName is null. Works on the server too; the stand-in host shares the entity
     * object with its client, so no packet is needed.
     */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManager().tryTriggerAnimation(controllerName, animName);
    }

    /** The entity's age in ticks. */
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }
}
