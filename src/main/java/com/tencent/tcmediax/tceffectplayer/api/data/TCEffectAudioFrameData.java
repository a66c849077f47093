/*
 * Immutable record of one audio frame: the data array plus size, format, channelLayout,
 * sampleRate, channels, nbSamples and ptsMs exactly as given to the constructor. The array
 * reference is kept, not copied, so its contents stay writable by whoever holds it.
 */
package com.tencent.tcmediax.tceffectplayer.api.data;

public class TCEffectAudioFrameData {

    public final byte[] data;
    public final int size;
    public final int format;
    public final int channelLayout;
    public final int sampleRate;
    public final int channels;
    public final int nbSamples;
    public final long ptsMs;

    public TCEffectAudioFrameData(byte[] data, int size, int format, int channelLayout,
                                  int sampleRate, int channels, int nbSamples, long ptsMs) {
        this.data = data;
        this.size = size;
        this.format = format;
        this.channelLayout = channelLayout;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.nbSamples = nbSamples;
        this.ptsMs = ptsMs;
    }
}
