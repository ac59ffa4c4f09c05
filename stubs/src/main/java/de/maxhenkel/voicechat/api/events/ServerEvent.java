// Stand-in for de.maxhenkel.voicechat.api.events.ServerEvent (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    VoicechatServerApi getVoicechat();
}
