// Stand-in for de.maxhenkel.voicechat.api.audiochannel.AudioChannel (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    void flush();
}
