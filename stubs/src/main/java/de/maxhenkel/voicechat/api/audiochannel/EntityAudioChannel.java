// Stand-in for de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.audiochannel;

public interface EntityAudioChannel extends AudioChannel {
    void setDistance(float distance);

    void setWhispering(boolean whispering);
}
