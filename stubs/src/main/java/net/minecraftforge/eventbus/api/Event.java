// Stand-in for net.minecraftforge.eventbus.api.Event (Forge EventBus), written for this project's stand-in host.
package net.minecraftforge.eventbus.api;

public class Event {
    public Event() {
    }
}
