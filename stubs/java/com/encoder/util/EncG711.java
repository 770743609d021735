// Stand-in for the camera talk codec library com.encoder.util.EncG711: a pure-Java ITU-T G.711
// encoder (16-bit PCM to 8-bit G.711), written from how IPCamMicDialog calls it.
package com.encoder.util;

/**
 * G.711 encoder. Input is 16-bit signed little-endian PCM (what AudioRecord ENCODING_PCM_16BIT
 * gives), two bytes per sample; output is one byte per sample.
 */
public class EncG711 {

    /** Mode 0: mu-law (PCMU, RTP payload type 0). */
    public static final int G711_ULAW = 0;
    /** Mode 1 (any mode other than 0): A-law (PCMA). */
    public static final int G711_ALAW = 1;

    private static final int ULAW_BIAS = 0x21;
    private static final int ULAW_CLIP = 8159;

    /**
     * Encodes sampleCount samples of pcm into out. The count is clamped to the samples pcm holds
     * and to the room in out. The number of bytes written is stored in outLen[0] (if given) and
     * returned.
     */
    public static int G711Encoder(byte[] pcm, long sampleCount, byte[] out, long[] outLen, int mode) {
        int n = (int) Math.min(sampleCount, Math.min(pcm.length / 2, out.length));
        if (n < 0) {
            n = 0;
        }
        for (int i = 0; i < n; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            out[i] = (mode == G711_ULAW) ? linearToUlaw(sample) : linearToAlaw(sample);
        }
        if (outLen != null && outLen.length > 0) {
            outLen[0] = n;
        }
        return n;
    }

    /** 16-bit linear sample to mu-law (14-bit magnitude, bias 33, clipped at 8159). */
    public static byte linearToUlaw(int sample) {
        int mask;
        sample >>= 2;
        if (sample < 0) {
            sample = -sample;
            mask = 0x7f;
        } else {
            mask = 0xff;
        }
        if (sample > ULAW_CLIP) {
            sample = ULAW_CLIP;
        }
        sample += ULAW_BIAS;
        int segment = 0;
        for (int v = sample >> 6; v != 0; v >>= 1) {
            segment++;
        }
        int code = (segment >= 8) ? 0x7f : ((segment << 4) | ((sample >> (segment + 1)) & 0x0f));
        return (byte) (code ^ mask);
    }

    /** 16-bit linear sample to A-law (13-bit magnitude segments, even bits inverted with 0x55). */
    public static byte linearToAlaw(int sample) {
        int sign;
        if (sample >= 0) {
            sign = 0x80;
        } else {
            sign = 0x00;
            sample = -sample - 1;
        }
        sample >>= 3;  // 13-bit magnitude
        if (sample > 0x0fff) {
            sample = 0x0fff;
        }
        int code;
        if (sample < 32) {
            code = sample >> 1;
        } else {
            int segment = 1;
            for (int v = sample >> 5; v > 1; v >>= 1) {
                segment++;
            }
            code = (segment << 4) | ((sample >> segment) & 0x0f);
        }
        return (byte) ((sign | code) ^ 0x55);
    }
}
