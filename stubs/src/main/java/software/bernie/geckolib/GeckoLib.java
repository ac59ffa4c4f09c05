// Stand-in for software.bernie.geckolib.GeckoLib (GeckoLib 4, 1.20.1), written for this project's stand-in host.
package software.bernie.geckolib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeckoLib {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
    private static boolean initialized;

    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            LOGGER.info("GeckoLib initialized");
        }
    }
}
