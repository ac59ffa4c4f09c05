// Stand-in for de.maxhenkel.voicechat.api.VoicechatApi (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusEncoder createEncoder();

    OpusDecoder createDecoder();

    Entity fromEntity(Object entity);
}
