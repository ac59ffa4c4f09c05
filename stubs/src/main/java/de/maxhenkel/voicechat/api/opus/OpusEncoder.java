// Stand-in for de.maxhenkel.voicechat.api.opus.OpusEncoder (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void close();
}
