/*
 * Stand-in for the Tommy VOD SDK (com.tommy.rtmp), which is not available to this project. It
 * replaces the SDK's data definitions; only the audio frame is used. Own code, from the callers.
 */
package com.tommy.rtmp;

public class IXVodDef {

    /** One buffer of decoded PCM audio. */
    public static class IXVodAudioFrameData {
        public byte[] data;
        public int size;
        /** android.media.AudioFormat encoding, e.g. ENCODING_PCM_16BIT. */
        public int format;
        /** android.media.AudioFormat channel mask. */
        public int channelLayout;
        public int sampleRate;
        public int channels;
        /** Samples per channel. */
        public int nbSamples;
        public long ptsMs;
    }
}
