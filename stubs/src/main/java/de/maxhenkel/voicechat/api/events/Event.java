// Stand-in for de.maxhenkel.voicechat.api.events.Event (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
