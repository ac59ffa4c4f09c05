// Stand-in for de.maxhenkel.voicechat.api.packets.MicrophonePacket (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket extends Packet {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
