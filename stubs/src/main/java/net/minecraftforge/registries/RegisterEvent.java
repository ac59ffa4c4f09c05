// Stand-in for net.minecraftforge.registries.RegisterEvent (Forge 47), written for this project's stand-in host.
// Posted on the mod bus once per registry during the registry step.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }
}
