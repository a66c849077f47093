/*
 * Plays a file's audio on its own HandlerThread: start makes a thread when none is alive and posts
 * play. play opens extractor, decoder and AudioTrack, runs decodeLoop and releases all three in
 * its finally block. Other threads steer the loop through volatile flags: muted sets the volume
 * per buffer written, paused parks it on lock, and stopRequested ends it. release posts the
 * thread's shutdown behind any play already queued, so the thread quits after that play returns.
 */
package com.tencent.tcmediax.tceffectplayer.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.tcmediax.utils.Log;

import java.nio.ByteBuffer;

/**
 * Plays the audio track of a file: MediaCodec into an AudioTrack on its own thread, silent when muted.
 * Callers pause by setting {@link #paused} and stop by setting {@link #stopRequested}.
 */
public class AudioPlayer {
    private static final String TAG = "TCEffect.MC.Audio";

    public volatile boolean muted;
    public volatile boolean paused;
    public volatile boolean stopRequested;
    /**
     * Cleared by start; if set when play finishes, the thread is shut down just as after a stop.
     */
    public volatile boolean releasePending;
    /**
     * Set by start and cleared in play's finally block, also when the file has no audio track or
     * playback throws.
     */
    public volatile boolean isRunning;
    /**
     * Passes left: decodeLoop decrements it at each end of stream and start does not reset it, so
     * a later start plays only what remains.
     */
    public int playLoopCount = 1;

    private final Object lock = new Object();
    private HandlerThread audioThread;
    private Handler audioHandler;

    /** A count of 0 or less plays forever. */
    public void setLoopCount(int count) {
        // Example: setLoopCount(3) gives three passes, since decodeLoop returns when its decrement
        // reaches 0.
        playLoopCount = count <= 0 ? Integer.MAX_VALUE : count;
    }

    /** Starts playing the file's audio track: 0, or -10003 when no thread can be made. */
    public int start(String path) {
        try {
            if (audioThread == null || !audioThread.isAlive()) {
                audioThread = new HandlerThread("tceffect_anim_audio_thread");
                audioThread.start();
                audioHandler = new Handler(audioThread.getLooper());
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
            // Thread.start reports that no native thread could be made as OutOfMemoryError, which
            // becomes the -10003 result.
            return -10003;
        }
        // Flags are reset before play is posted so a stop or pending release left by an earlier
        // play does not end the new one at its first check.
        stopRequested = false;
        releasePending = false;
        isRunning = true;
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        audioHandler.post(() -> play(path));
        return 0;
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Quits the thread once the current play (if any) has ended. */
    public void release() {
        Log.i(TAG, "release");
        // Setting the stop before resume means a paused loop wakes, sees it and leaves instead of
        // playing on.
        stopRequested = true;
        resume();
        Handler handler = audioHandler;
        HandlerThread thread = audioThread;
        if (handler != null) {
            handler.post(() -> {
                // Runs on the audio thread after any play already queued; whatever is still queued
                // behind it is dropped before quitSafely ends the looper.
                handler.removeCallbacksAndMessages(null);
                thread.quitSafely();
                audioHandler = null;
                audioThread = null;
            });
        }
    }

    private void play(String path) {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        AudioTrack track = null;
        try {
            extractor = MediaHelper.createExtractor(path);
            int trackIndex = MediaHelper.findAudioTrack(extractor);
            if (trackIndex < 0) {
                Log.i(TAG, "no audio track");
                return;
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Only a count of 1 gives mono; any other, 6 included, is played as stereo.
            int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            track.play();
            decodeLoop(extractor, codec, track);
        } catch (Throwable e) {
            Log.e(TAG, "audio play exception e=" + e);
        } finally {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                if (track != null) {
                    track.release();
                }
                if (extractor != null) {
                    extractor.release();
                }
            } catch (Throwable e) {
                Log.e(TAG, "release e=" + e);
            }
            isRunning = false;
            // A stopped play ends the thread too: each start is made on a new AudioPlayer.
            if (releasePending || stopRequested) {
                release();
            }
        }
    }

    private void decodeLoop(MediaExtractor extractor, MediaCodec codec, AudioTrack track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean isEof = false;
        while (!stopRequested) {
            if (paused) {
                track.pause();
                synchronized (lock) {
                    while (paused && !stopRequested) {
                        try {
                            // A stop set through stopRequested alone wakes nobody, so look again soon.
                            lock.wait(50);
                        } catch (InterruptedException e) {
                            Log.i(TAG, "pause with exception:" + e);
                        }
                    }
                }
                track.play();
            }
            if (!isEof) {
                // Both dequeues wait at most 10,000 µs, so each pass is short and the flags are
                // re-read often.
                int inIndex = codec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(inIndex), 0);
                    if (size < 0) {
                        // Past the last sample readSampleData gives a negative size; an empty
                        // buffer flagged END_OF_STREAM tells the decoder input is over, and isEof
                        // stops further feeding.
                        codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEof = true;
                    } else {
                        codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outIndex = codec.dequeueOutputBuffer(info, 10000);
            if (outIndex < 0) {
                continue;
            }
            ByteBuffer out = codec.getOutputBuffer(outIndex);
            if (out != null && info.size > 0) {
                float volume = muted ? 0f : 1f;
                track.setVolume(volume);
                out.position(info.offset);
                // With the position at info.offset, a blocking write returns only after the track
                // has taken all info.size bytes.
                track.write(out, info.size, AudioTrack.WRITE_BLOCKING);
            }
            codec.releaseOutputBuffer(outIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Example: with playLoopCount 2 the first end of stream leaves 1 and loops; the
                // second leaves 0 and returns.
                if (--playLoopCount <= 0) {
                    return;
                }
                // Seeking to the start and flushing drops buffered input and output so the next
                // pass decodes from the beginning.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                codec.flush();
                isEof = false;
            }
        }
    }
}
