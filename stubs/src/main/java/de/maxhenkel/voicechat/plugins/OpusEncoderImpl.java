// Stand-in for the Simple Voice Chat mod's Opus encoder (host side, Concentus),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/** 48 kHz mono VOIP encoder; each call encodes one frame (960 samples = 20 ms). */
public class OpusEncoderImpl implements OpusEncoder {
    private static final int MAX_PACKET_BYTES = 1275;

    private final io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private boolean closed;

    OpusEncoderImpl() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(OpusDecoderImpl.SAMPLE_RATE, 1,
                    OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException("Could not create Opus encoder", e);
        }
    }

    @Override
    public synchronized byte[] encode(short[] rawAudio) {
        if (closed) {
            throw new IllegalStateException("Encoder is closed");
        }
        byte[] out = new byte[MAX_PACKET_BYTES];
        try {
            int length = encoder.encode(rawAudio, 0, rawAudio.length, out, 0, out.length);
            return Arrays.copyOf(out, length);
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus encoding failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
