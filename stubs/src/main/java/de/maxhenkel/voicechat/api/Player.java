// Stand-in for de.maxhenkel.voicechat.api.Player (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

public interface Player extends Entity {
    Object getPlayer();
}
