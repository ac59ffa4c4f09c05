// Stand-in for de.maxhenkel.voicechat.api.events.MicrophonePacketEvent (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
}
