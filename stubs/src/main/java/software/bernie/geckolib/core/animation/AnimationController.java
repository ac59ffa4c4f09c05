// Stand-in for software.bernie.geckolib.core.animation.AnimationController (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private static final int MAX_PLAYED = 256;

    private final T animatable;
    private final String name;
    private final int transitionTickTime;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private final List<String> played = new ArrayList<>();

    private RawAnimation triggeredAnimation;
    private double triggerTick;
    private RawAnimation handlerAnimation;
    private double handlerStartTick;
    private double now;
    private RawAnimation currentAnimation;
    private String currentAnimationName;
    private List<Object> lastPlayed;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTickTime = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Host side: starts the named triggerable animation; false if this controller lacks it. */
    public synchronized boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animation;
        triggerTick = animatable.getTick(animatable);
        return true;
    }

    synchronized void setAnimation(RawAnimation animation) {
        if (!animation.equals(handlerAnimation)) {
            handlerAnimation = animation;
            handlerStartTick = now;
        }
    }

    /**
     * Host side, one frame: ends a triggered animation once all its stages have played, runs the
     * state handler, and works out the stage now playing (a triggered animation takes precedence).
     * lengthOf gives an animation's length in ticks.
     */
    public synchronized void process(double tick, ToDoubleFunction<String> lengthOf) {
        now = tick;
        if (triggeredAnimation != null && tick - triggerTick >= totalLength(triggeredAnimation, lengthOf)) {
            triggeredAnimation = null;
            handlerAnimation = null;
        }
        if (stateHandler.handle(new AnimationState<>(this)) == PlayState.STOP) {
            handlerAnimation = null;
        }
        currentAnimation = triggeredAnimation != null ? triggeredAnimation : handlerAnimation;
        currentAnimationName = null;
        if (currentAnimation == null) {
            return;
        }
        double startTick = triggeredAnimation != null ? triggerTick : handlerStartTick;
        double elapsed = tick - startTick;
        int index = -1;
        for (RawAnimation.Stage stage : currentAnimation.getAnimationStages()) {
            index++;
            currentAnimationName = stage.animationName();
            double length = lengthOf.applyAsDouble(currentAnimationName);
            if (stage.loop() || elapsed < length) {
                break;
            }
            elapsed -= length;
        }
        List<Object> key = List.of(currentAnimation, startTick, index);
        if (currentAnimationName != null && !key.equals(lastPlayed)) {
            lastPlayed = key;
            played.add(currentAnimationName);
            if (played.size() > MAX_PLAYED) {
                played.remove(0);
            }
        }
    }

    private static double totalLength(RawAnimation animation, ToDoubleFunction<String> lengthOf) {
        double total = 0;
        for (RawAnimation.Stage stage : animation.getAnimationStages()) {
            total = stage.loop() ? Double.POSITIVE_INFINITY : total + lengthOf.applyAsDouble(stage.animationName());
        }
        return total;
    }

    /** Host side. */
    public String getName() {
        return name;
    }

    /** Host side. */
    public int getTransitionTickTime() {
        return transitionTickTime;
    }

    /** Host side: the triggered animation still pending or playing, or null. */
    public synchronized RawAnimation getTriggeredAnimation() {
        return triggeredAnimation;
    }

    /** Host side: the animation played at the last frame, or null. */
    public synchronized RawAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    /** Host side: the name of the stage played at the last frame, or null. */
    public synchronized String getCurrentAnimationName() {
        return currentAnimationName;
    }

    /** Host side: the animation names started by past frames, oldest first (the last 256). */
    public synchronized List<String> getPlayedAnimations() {
        return List.copyOf(played);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
