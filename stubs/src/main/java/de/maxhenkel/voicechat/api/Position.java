// Stand-in for de.maxhenkel.voicechat.api.Position (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
