// Stand-in for de.maxhenkel.voicechat.api.VoicechatConnection (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isInGroup();

    ServerPlayer getPlayer();
}
