// Stand-in for de.maxhenkel.voicechat.api.packets.Packet (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.packets;

public interface Packet {
}
