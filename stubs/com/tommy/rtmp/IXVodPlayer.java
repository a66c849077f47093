/*
 * Stand-in for the Tommy VOD SDK (com.tommy.rtmp), which is not available to this project. It
 * replaces the SDK's VOD player with android.media.MediaPlayer, and, when the config asks for
 * audio frames, decodes the file's audio track with MediaExtractor/MediaCodec into PCM frames.
 * Own code, written from what VodPlayerReflect and the players ask of it.
 *
 * Events, all on the main thread with a non-null Bundle: 2013 prepared, 2003 first video frame,
 * 2005 progress every 200 ms (EVT_PLAY_PROGRESS_MS, EVT_PLAY_DURATION_MS), 2009 video size
 * (EVT_PARAM1 width, EVT_PARAM2 height), 6001 at the end of each pass while looping, 2006 at the
 * end, -1 on an error (EVT_PARAM1 message). Times taken and given in seconds.
 */
package com.tommy.rtmp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class IXVodPlayer {

    public static final int EVT_PREPARED = 2013;
    public static final int EVT_FIRST_FRAME = 2003;
    public static final int EVT_PROGRESS = 2005;
    public static final int EVT_END = 2006;
    public static final int EVT_VIDEO_SIZE = 2009;
    public static final int EVT_LOOP_ONCE = 6001;
    public static final int EVT_ERROR = -1;
    private static final String TAG = "IXVodPlayer";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = this::onProgressTick;
    private volatile IIXVodPlayListener listener;
    private volatile IIXVodPlayListener.IIXVodAudioFrameDataListener audioListener;
    private volatile IXVodPlayConfig config;
    private volatile boolean loop;
    private boolean autoPlay = true;
    private boolean mute;
    private float rate = 1f;
    private float appliedRate = 1f;
    private long startTimeMs;
    private Surface surface;

    private MediaPlayer mediaPlayer;
    private String url;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean firstFrameSent;
    private boolean audioStarted;
    /** Raised on each start, loop pass and stop; audio decoding of an older value stops. */
    private volatile int generation;

    public IXVodPlayer(Context context) {
    }

    public void startVodPlay(String url) {
        stopPlay(false);
        this.url = url;
        playWhenReady = autoPlay;
        appliedRate = 1f;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> onPrepared(mp));
        mp.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mp == mediaPlayer && !firstFrameSent) {
                firstFrameSent = true;
                send(EVT_FIRST_FRAME, new Bundle());
            }
            return false;
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("EVT_PARAM1", width);
            bundle.putInt("EVT_PARAM2", height);
            send(EVT_VIDEO_SIZE, bundle);
        });
        mp.setOnCompletionListener(p -> onCompletion(mp));
        mp.setOnErrorListener((p, what, extra) -> {
            fail("MediaPlayer error " + what + "/" + extra);
            return true;
        });
        try {
            mp.setDataSource(url);
            mp.setSurface(surface);
            applyMute();
            mp.prepareAsync();
        } catch (Exception e) {
            fail("cannot open " + url + ": " + e);
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        send(EVT_PREPARED, new Bundle());
        if (startTimeMs > 0) {
            mp.seekTo((int) startTimeMs);
        }
        if (playWhenReady) {
            startPlayback();
        }
    }

    private void startPlayback() {
        mediaPlayer.start();
        applyRate();
        main.removeCallbacks(progressTick);
        main.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        if (!audioStarted) {
            audioStarted = true;
            startAudioFrames();
        }
    }

    private void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        main.removeCallbacks(progressTick);
        // The loop flag is read at each completion: a listener may switch it off on 6001.
        if (loop) {
            send(EVT_LOOP_ONCE, new Bundle());
            if (mp != mediaPlayer) {
                return;
            }
            mp.seekTo(0);
            generation++;
            audioStarted = false;
            startPlayback();
        } else {
            send(EVT_END, new Bundle());
        }
    }

    private void onProgressTick() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null || !prepared || !mp.isPlaying()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("EVT_PLAY_PROGRESS_MS", mp.getCurrentPosition());
        bundle.putInt("EVT_PLAY_DURATION_MS", mp.getDuration());
        send(EVT_PROGRESS, bundle);
        main.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private void fail(String message) {
        Log.e(TAG, message);
        Bundle bundle = new Bundle();
        bundle.putString("EVT_PARAM1", message);
        send(EVT_ERROR, bundle);
    }

    private void send(int event, Bundle bundle) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> send(event, bundle));
            return;
        }
        IIXVodPlayListener l = listener;
        if (l != null) {
            l.onPlayEvent(this, event, bundle);
        }
    }

    public void stopPlay(boolean clearLastFrame) {
        // clearLastFrame: MediaPlayer leaves nothing to clear once it is released.
        generation++;
        main.removeCallbacks(progressTick);
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        firstFrameSent = false;
        audioStarted = false;
        if (mp != null) {
            mp.release();
        }
    }

    public void pause() {
        playWhenReady = false;
        main.removeCallbacks(progressTick);
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        playWhenReady = true;
        if (prepared && !mediaPlayer.isPlaying()) {
            startPlayback();
        }
    }

    public void seek(float seconds) {
        if (prepared) {
            mediaPlayer.seekTo((int) (seconds * 1000));
        }
    }

    public boolean isPlaying() {
        MediaPlayer mp = mediaPlayer;
        return mp != null && prepared && mp.isPlaying();
    }

    public float getDuration() {
        return prepared ? mediaPlayer.getDuration() / 1000f : 0;
    }

    public float getCurrentPlaybackTime() {
        return prepared ? mediaPlayer.getCurrentPosition() / 1000f : 0;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** False: prepare the file and wait for resume(). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setStartTime(float seconds) {
        startTimeMs = (long) (seconds * 1000);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyMute();
    }

    private void applyMute() {
        if (mediaPlayer != null) {
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setRate(float rate) {
        this.rate = rate;
        if (prepared && mediaPlayer.isPlaying()) {
            applyRate();
        }
    }

    private void applyRate() {
        // Only while playing: a speed set on a paused MediaPlayer starts it.
        if (rate == appliedRate) {
            return;
        }
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            appliedRate = rate;
        } catch (RuntimeException e) {
            Log.e(TAG, "setRate " + rate + ": " + e);
        }
    }

    // MediaPlayer draws whole frames into the surface: scaling and rotation are left to the view.
    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }

    // MediaPlayer handles its own audio output and picks its decoder.
    public void setRequestAudioFocus(boolean requestFocus) {
    }

    public void enableHardwareDecode(boolean enable) {
    }

    public void setConfig(IXVodPlayConfig config) {
        this.config = config;
    }

    public void setVodListener(IIXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setVodAudioFrameDataListener(IIXVodPlayListener.IIXVodAudioFrameDataListener listener) {
        audioListener = listener;
    }

    private void startAudioFrames() {
        IXVodPlayConfig c = config;
        if (c == null || !c.isAudioFrameWanted() || audioListener == null) {
            return;
        }
        final int pass = generation;
        final String path = url;
        new Thread(() -> decodeAudio(path, pass), TAG + "-audio").start();
    }

    /** Decodes the first audio track of the file once, handing each PCM buffer to the listener. */
    private void decodeAudio(String path, int pass) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                Log.w(TAG, "no audio track in " + path);
                return;
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (pass == generation) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10_000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        format = outFormat;
                    }
                } else if (out >= 0) {
                    if (info.size > 0) {
                        deliverFrame(codec.getOutputBuffer(out), info, format);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "audio decoding of " + path + " failed: " + e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    private void deliverFrame(ByteBuffer buffer, MediaCodec.BufferInfo info, MediaFormat format) {
        IIXVodPlayListener.IIXVodAudioFrameDataListener l = audioListener;
        if (l == null) {
            return;
        }
        IXVodDef.IXVodAudioFrameData frame = new IXVodDef.IXVodAudioFrameData();
        frame.data = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(frame.data);
        frame.size = info.size;
        frame.format = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        frame.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        frame.channelLayout = format.containsKey(MediaFormat.KEY_CHANNEL_MASK)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_MASK)
                : frame.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        frame.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int bytesPerSample = frame.format == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : frame.format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        frame.nbSamples = info.size / (bytesPerSample * frame.channels);
        frame.ptsMs = info.presentationTimeUs / 1000;
        l.onAudioFrameData(frame);
    }
}
