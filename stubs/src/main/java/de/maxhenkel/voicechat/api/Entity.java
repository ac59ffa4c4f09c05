// Stand-in for de.maxhenkel.voicechat.api.Entity (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    Object getEntity();

    Position getPosition();
}
