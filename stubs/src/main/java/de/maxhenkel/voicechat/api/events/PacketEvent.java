// Stand-in for de.maxhenkel.voicechat.api.events.PacketEvent (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.Packet;

public interface PacketEvent<T extends Packet> extends ServerEvent {
    T getPacket();

    VoicechatConnection getSenderConnection();
}
