// Stand-in for software.bernie.geckolib.core.object.PlayState (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
