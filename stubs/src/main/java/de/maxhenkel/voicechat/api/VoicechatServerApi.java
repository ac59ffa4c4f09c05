// Stand-in for de.maxhenkel.voicechat.api.VoicechatServerApi (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Declares only three of the real server API's many methods.
 */
public interface VoicechatServerApi extends VoicechatApi {
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audioSupplier);

    AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, short[] audio);
}
