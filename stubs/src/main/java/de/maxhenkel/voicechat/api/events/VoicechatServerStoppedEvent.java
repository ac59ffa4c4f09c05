// Stand-in for de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
