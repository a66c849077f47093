/*
 * Plays a video file's video track onto the output surface with Android MediaCodec, on a dedicated
 * HandlerThread, pacing frames to their presentation timestamps. start creates the thread if
 * needed, resets the control flags and posts decodeFile. decodeFile reads the duration and size,
 * checks HEVC support, configures the codec and posts decodeLoop. The loop alternates feeding
 * samples and draining frames, and between iterations it reacts to stop, pause, seek and
 * loop-count state shared with callers on other threads. Error and completion paths post
 * releaseAsync, so codec teardown runs on the decode thread, and releaseResources can then tear
 * down the thread itself.
 */
package com.tencent.tcmediax.tceffectplayer.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.tcmediax.utils.Log;

import java.nio.ByteBuffer;

public class HardwareDecoder extends BaseDecoder {
    private static final String TAG = "TCEffect.MC.HardDec";

    /**
     * When true at the end of releaseCodec, the decode thread is also torn down through
     * scheduleRelease. start clears it so a new run keeps its thread.
     */
    public boolean releasePending = false;
    /**
     * Reused by every dequeueOutputBuffer call. It is only touched on the decode thread.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Monitor for the paused wait. Every writer that clears paused does so under it and calls
     * notifyAll.
     */
    public final Object lock = new Object();

    @Override
    public int start(String videoPath) {
        try {
            if(decodeThread == null || !decodeThread.isAlive()) {
                decodeThread = new HandlerThread("tceffect_anim_video_decode_thread");
                decodeThread.start();
                decodeHandler = new Handler(decodeThread.getLooper());
            }
        } catch (OutOfMemoryError e) {
            Log.e("TCEffect.MC.Dec", e.toString());
            onError(-10003, "create hard decoder thread failed");
            DecoderListener decoderListener = listener;
            if (decoderListener != null) {
                decoderListener.onDecodeStopped();
            }
            return -10003;
        }

        // Flags are reset before posting, so the new loop does not see a stale stop request from
        // an earlier run.
        stopRequested = false;
        releasePending = false;
        decoding = true;
        // Clearing paused under the lock wakes a loop that is still blocked in a pause wait.
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        decodeHandler.post(() -> decodeFile(videoPath));
        return 0;
    }

    @Override
    public void stop() {
        // Only raises the flag; the loop sees it at the top of its next iteration and posts the
        // release. Clearing paused makes a paused loop wake up to notice the request.
        stopRequested = true;
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @Override
    public void resume() {
        // Acts only when paused. onResume is delivered before the waiting loop is woken.
        if(paused) {
            if (listener != null) listener.onResume();
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Runs on the decode thread. Setup failures report -10001 (or -10007 for unsupported HEVC),
     * and codec creation failures report -10002; each posts a release instead of starting the
     * loop.
     */
    public final void decodeFile(String videoPath) {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        MediaFormat videoFormat;

        // * 获取MediaExtractor和MediaFormat
        try {
            extractor = MediaHelper.createExtractor(videoPath);

            // longest track duration, in milliseconds
            long durationUs = 0L;
            if (extractor != null) {
                int trackCount = extractor.getTrackCount();
                // The duration is the longest track's, and a track with no KEY_DURATION counts as
                // 0.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    long trackDurationUs;
                    try {
                        trackDurationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
                    } catch (Exception e) {
                        e.printStackTrace();
                        trackDurationUs = 0L;
                    }
                    durationUs = Math.max(durationUs, trackDurationUs);
                }
            }
            // Microseconds are rounded up to whole milliseconds: 2,500,000 gives 2500, and
            // 2,500,400 gives 2501. If no track reports a duration, durationMs stays 0.
            durationMs = durationUs > 0L ? (long) Math.ceil(durationUs / 1000.0) : durationUs;

            final int videoTrackIndex = MediaHelper.findVideoTrack(extractor);

            // Without a video track there is nothing to decode. The posted release still clears
            // decoding and calls onDecodeStopped.
            if (videoTrackIndex < 0) {
                onError(-10001, "MediaExtractor No video track found");
                releaseAsync(null, extractor);
                return;
            }

            extractor.selectTrack(videoTrackIndex);
            videoFormat = extractor.getTrackFormat(videoTrackIndex);

            // check that HEVC can be decoded on this device
            String codecMimeType = videoFormat.getString(MediaFormat.KEY_MIME);
            if(codecMimeType != null) {
                // A substring test, so a MIME type such as video/hevc matches.
                if (codecMimeType.contains("hevc") ) {
                    int apiLevel = Build.VERSION.SDK_INT;
                    if(!MediaHelper.isMimeTypeSupported(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        onError(-10007, "sdk:" + apiLevel + ",support hevc:"
                                + MediaHelper.isMimeTypeSupported(MediaFormat.MIMETYPE_VIDEO_HEVC));
                        releaseAsync(null, extractor);
                        return;
                    }
                }
            }

            // If the format lacks a width or height, the previous videoWidth/videoHeight is kept.
            int width = videoWidth;
            try {
                width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoWidth = width;
            int height = videoHeight;
            try {
                height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoHeight = height;

            if(listener != null) {
                listener.onVideoSizeChanged(videoWidth, videoHeight);
            }
        } catch (Throwable e) {
            Log.e(TAG, "MediaExtractor exception e=" + e);
            onError(-10001, "e=" + e);
            // An exception here comes before the codec exists, so codec is still null and only the
            // extractor is released.
            releaseAsync(codec, extractor);
            return;
        }

        // * 创建MediaCodec
        try {
            String mime = videoFormat.getString(MediaFormat.KEY_MIME);
            Log.i(TAG, "MediaExtractor Video mime :" + mime);
            codec = MediaCodec.createDecoderByType(mime);
            // Frames go straight to surface, and the render flag of releaseOutputBuffer decides
            // whether each is shown.
            codec.configure(videoFormat, surface, null, 0);
            codec.start();

            Handler handler = decodeHandler;
            // A null handler means releaseResources has already run, and the loop is not posted.
            if(handler == null) {
                return;
            }
            final MediaCodec decoder = codec;
            final MediaExtractor videoExtractor = extractor;
            // decodeLoop is posted as its own message, so it runs after anything already queued on
            // the thread. Any exception it throws is reported as -10002 and the codec and
            // extractor are released.
            handler.post(() -> {
                try {
                    decodeLoop(videoExtractor, decoder);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "MediaCodec exception e=" + e);
                    onError(-10002, "e=" + e);
                    releaseAsync(decoder, videoExtractor);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "MediaCodec configure exception e=" + e);
            onError(-10002, "e=" + e);
            releaseAsync(codec, extractor);
        }
    }

    /**
     * 解码循环
     * @param extractor      MediaExtractor
     * @param codec          MediaCodec
     */
    public final void decodeLoop(MediaExtractor extractor, MediaCodec codec) {
        // Each iteration feeds at most one input buffer and drains at most one output buffer, each
        // with a 10 ms timeout, so stop, pause and seek are rechecked often.
        int frameCount = 0;
        boolean isEof = false;
        boolean outputDone = false;
        boolean looped = false;

        // The array is indexed by the slot numbers that dequeueInputBuffer returns.
        ByteBuffer[] decoderInputBuffers = codec.getInputBuffers();

        while (!outputDone) {
            if (stopRequested) {
                Log.i(TAG, "stop decode");
                speedControl.reset();
                releaseAsync(codec, extractor);
                return;
            }

            // pause
            if (paused) {
                // stop also clears paused, so a stop issued during a pause ends the wait and is
                // handled on the next iteration.
                Log.i(TAG, "pause decode");
                // The pacing clock is reset after waking so time spent paused is not waited out on
                // the next frame. The flag is read again under the lock, so a resume or stop that
                // lands before the wait is not missed.
                synchronized (lock) {
                    try {
                        while (paused) lock.wait();
                    } catch (InterruptedException e) {
                        Log.i(TAG, "pause decode with exception:" + e);
                    }
                }
                speedControl.reset();
                Log.i(TAG, "resume decode");
            }

            // * 1. 往MediaCodec填数据
            if (!isEof) {
                // A seek jumps back to the previous sync frame and flushes queued buffers.
                // minPresentationTimeUs then skips pacing for the frames before the target.
                // Example: seeking to 5,000,000 with a sync frame at 4,000,000 releases the
                // 4.0–5.0 s frames without sleeping.
                if (pendingSeekPosUSec >= 0) {
                    Log.i(TAG, "seek to pendingSeekPosUSec : " + pendingSeekPosUSec);
                    speedControl.reset();
                    extractor.seekTo(pendingSeekPosUSec, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();
                    minPresentationTimeUs = pendingSeekPosUSec;
                    pendingSeekPosUSec = -1;
                }
                int decodeInputIndex = codec.dequeueInputBuffer(10000);

                if (decodeInputIndex >= 0) {
                    ByteBuffer inputBuffer = decoderInputBuffers[decodeInputIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor is exhausted. An empty buffer flagged
                    // end-of-stream is queued, and isEof stops further feeding until a loop
                    // restart clears it.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(decodeInputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEof = true;
                        Log.d(TAG, "decode EOS");
                    } else {
                        codec.queueInputBuffer(decodeInputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                } else {
                    Log.d(TAG, "input buffer not available");
                }
            }

            // * 2. 从MediaCodec取出待渲染的帧
            if (!outputDone) {
                int decoderIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.d(TAG, "no output from decoder available");
                } else if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(TAG, "decoder output buffers changed");
                } else if (decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "decoder output format changed:" + codec.getOutputFormat());
                } else if (decoderIndex < 0) {
                    throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer:" + decoderIndex);
                } else {
                    // end of stream: count down the remaining loops
                    int loop;
                    // Each end-of-stream buffer uses one play. Example: with playLoopCount 3, the
                    // first two ends restart playback (loop 2, then 1) and the third finishes. A
                    // count of 0 or less finishes at the first end.
                    if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        loop = playLoopCount - 1;
                        playLoopCount = loop;
                        if(loop <= 0) {
                            outputDone = true;

                        } else {
                            outputDone = false;
                        }
                        Log.d(TAG, "playLoopCount:" + playLoopCount + ", loop:" + loop + ", outputDone:" + outputDone);
                    } else {
                        loop = 0;
                    }
                    // Once output is done, this last buffer is released without being shown.
                    boolean doRender = !outputDone;

                    // control frame rate
                    if (!outputDone && bufferInfo.presentationTimeUs >= minPresentationTimeUs) {
                        SpeedControl speed = speedControl;
                        long presentationTimeUs = bufferInfo.presentationTimeUs;
                        long startTimeUs = speed.lastSystemTimeUs;
                        if (startTimeUs == 0L) {
                            speed.lastSystemTimeUs = System.nanoTime() / 1000L;
                            speed.lastPresentationTimeUs = presentationTimeUs;
                        } else {
                            // adjustOnNextFrame forces the gap to exactly 33,333 µs, however far
                            // the timestamps jumped.
                            if (speed.adjustOnNextFrame) {
                                // treat the previous frame as one 30fps frame earlier
                                speed.lastPresentationTimeUs = presentationTimeUs - 33333L;
                                speed.adjustOnNextFrame = false;
                            }
                            long deltaUs = presentationTimeUs - speed.lastPresentationTimeUs;
                            // The gap is clamped: a negative gap becomes 0, and one over 10 s
                            // becomes 5 s, so a timestamp jump cannot stall playback for long.
                            if (deltaUs < 0L) {
                                deltaUs = 0L;
                            } else if (deltaUs > 10000000L) {
                                deltaUs = 5000000L;
                            }
                            long targetTimeUs = startTimeUs + deltaUs;
                            // Sleeps run in chunks of at most 500 ms until within 100 µs of the
                            // target.
                            for (long nowUs = System.nanoTime() / 1000L; nowUs < targetTimeUs - 100L;
                                    nowUs = System.nanoTime() / 1000L) {
                                long sleepUs = targetTimeUs - nowUs;
                                if (sleepUs > 500000L) {
                                    sleepUs = 500000L;
                                }
                                try {
                                    // Splits microseconds into milliseconds plus nanoseconds.
                                    // (sleepUs % 1000) * 1000 stays below 1,000,000, the
                                    // nanosecond limit of Thread.sleep.
                                    Thread.sleep(sleepUs / 1000L, (int) (sleepUs % 1000L) * 1000);
                                } catch (InterruptedException e) {
                                    Log.e("TCEffect.SpeedControl", "e=" + e);
                                }
                            }
                            // The anchors advance by the gap, not to the actual time. A late frame
                            // therefore lets the following frames catch up without sleeping.
                            speed.lastSystemTimeUs += deltaUs;
                            speed.lastPresentationTimeUs += deltaUs;
                        }
                    }

                    codec.releaseOutputBuffer(decoderIndex, doRender);


                    // notify
                    if(frameCount == 0 && !looped) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    frameCount++;

                    // Restart from the beginning: seek, flush and speed reset must all happen
                    // before more input is queued, and looped suppresses a second onStart.
                    if(loop > 0) {
                        Log.d(TAG, "Reached EOD, looping");
                        if (listener != null) {
                            listener.onLoopStart();
                        }
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        codec.flush();
                        speedControl.reset();
                        looped = true;
                        isEof = false;
                        frameCount = 0;
                    }

                    // save frame count
                    frameIndex = frameCount;
                }
            }

            if (outputDone) {
                // The release is posted, not run inline, so it runs on the decode thread after
                // this loop message returns.
                releaseAsync(codec, extractor);
            }
        }
    }

    /**
     * Stop and release errors are only logged. decoding is cleared and onDecodeStopped is sent
     * even if releasing threw.
     */
    private void releaseCodec(MediaCodec codec, MediaExtractor extractor) {
        try {
            Log.i(TAG, "release");
            if(codec != null) {
                codec.stop();
                codec.release();
            }
            if(extractor != null) {
                extractor.release();
            }
            speedControl.reset();
        } catch (Throwable e) {
            Log.e(TAG, "release e=" + e);
        }
        decoding = false;
        if(listener != null) {
            listener.onDecodeStopped();
        }

        if(releasePending) {
            scheduleRelease();
        }
    }

    /**
     * Does nothing once the handler is gone, so the thread is not torn down twice.
     */
    public final void scheduleRelease() {
        Handler handler = decodeHandler;
        if(handler == null) {
            return;
        }
        handler.post(this::releaseResources);
    }

    /**
     * Both arguments may be null and are skipped in releaseCodec. With no handler nothing is
     * posted.
     */
    public final void releaseAsync(final MediaCodec codec, final MediaExtractor extractor) {
        Handler handler = decodeHandler;
        if(handler == null) {
            return;
        }
        handler.post(() -> releaseCodec(codec, extractor));
    }

    /**
     * Drops every queued decode message and quits the thread; nulling the fields makes start
     * create a new thread.
     */
    private void releaseResources() {
        // The listener hears onThreadReleased before the handler and thread are torn down.
        DecoderListener decoderListener = listener;
        if (decoderListener != null) {
            decoderListener.onThreadReleased();
        }
        Handler handler = decodeHandler;
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        HandlerThread thread = decodeThread;
        if(thread != null) {
            thread.quitSafely();
        }
        decodeHandler = null;
        decodeThread = null;
    }
}
