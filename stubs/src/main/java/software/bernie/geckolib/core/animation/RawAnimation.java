// Stand-in for software.bernie.geckolib.core.animation.RawAnimation (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike GeckoLib, this stub has only thenPlay and thenLoop, and each stage keeps a loop flag, not
 * a loop type.
 */
public class RawAnimation {
    /** One stage: an animation name, played once or looped. */
    public record Stage(String animationName, boolean loop) { }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    /** Host side. */
    public List<Stage> getAnimationStages() {
        return List.copyOf(stages);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
