// Stand-in for de.maxhenkel.voicechat.api.audiochannel.AudioPlayer (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioPlayer {
    void startPlaying();

    void stopPlaying();

    boolean isPlaying();

    void setOnStopped(Runnable onStopped);
}
