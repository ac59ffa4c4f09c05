// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Forge EventBus), written for this project's stand-in host.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Delivers the event to every listener of its type; returns whether it was cancelled (never, here). */
    boolean post(Event event);
}
