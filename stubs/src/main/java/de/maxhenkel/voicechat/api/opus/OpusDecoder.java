// Stand-in for de.maxhenkel.voicechat.api.opus.OpusDecoder (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void resetState();

    boolean isClosed();

    void close();
}
