// Stand-in for the Simple Voice Chat mod's Opus decoder (host side, Concentus),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/** 48 kHz mono decoder; returns as many samples as the packet holds (960 for a 20 ms packet). */
public class OpusDecoderImpl implements OpusDecoder {
    static final int SAMPLE_RATE = 48000;
    static final int FRAME_SIZE = 960;
    private static final int MAX_FRAME_SIZE = 5760;

    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private boolean closed;

    OpusDecoderImpl() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException("Could not create Opus decoder", e);
        }
    }

    /** Null or empty data decodes to no samples; corrupt data throws IllegalArgumentException. */
    @Override
    public synchronized short[] decode(byte[] data) {
        if (closed) {
            throw new IllegalStateException("Decoder is closed");
        }
        if (data == null || data.length == 0) {
            return new short[0];
        }
        short[] out = new short[MAX_FRAME_SIZE];
        try {
            int samples = decoder.decode(data, 0, data.length, out, 0, MAX_FRAME_SIZE, false);
            return Arrays.copyOf(out, samples);
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus decoding failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void resetState() {
        decoder.resetState();
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
