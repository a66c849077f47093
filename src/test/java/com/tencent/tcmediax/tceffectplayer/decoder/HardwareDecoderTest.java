/*
 * Runs HardwareDecoder, MediaCodecPlayer and AudioPlayer against tracks registered with
 * Robolectric's ShadowMediaExtractor, recording each DecoderListener callback as a string in
 * events. Decoding runs on its own thread, so the tests poll with awaitEvent until the expected
 * last event appears and then compare the whole list. Some tests wrap or replace the listener to
 * set paused from inside onStart or to hold the decoder thread. That lets them check pause,
 * resume, progress ticks and a resume that races the loop's wait on decoder.lock. The last test
 * plays an audio track and uses ShadowAudioTrack's data listener to watch the PCM written and the
 * volume applied.
 */
package com.tencent.tcmediax.tceffectplayer.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HardwareDecoderTest {

    /**
     * 10000 bytes, each the low byte of its index, serve as the track data in every test, so the
     * audio test can compare the PCM written byte for byte.
     */
    private static final byte[] SAMPLES = new byte[10000];

    static {
        for (int i = 0; i < SAMPLES.length; i++) {
            SAMPLES[i] = (byte) i;
        }
    }

    /**
     * A copy-on-write list, because callbacks are added on the decoder's thread while the test
     * thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final HardwareDecoder decoder = new HardwareDecoder();

    {
        // This listener and the anonymous ones below implement only some callbacks, so the rest
        // fall back to DecoderListener's defaults.
        decoder.listener = new DecoderListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onDecodeStopped() { events.add("stopped"); }
            @Override public void onError(int code, String msg) { events.add("error " + code); }
            @Override public void onVideoSizeChanged(int w, int h) { events.add(w + "x" + h); }
            @Override public void onLoopStart() { events.add("loop"); }
            @Override public void onResume() { events.add("resume"); }
        };
    }

    private static String track(String path, MediaFormat format) {
        // Every track gets a one-second duration, given in microseconds.
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, SAMPLES);
        return path;
    }

    private static String video(String path, String mime) {
        return track(path, MediaFormat.createVideoFormat(mime, 64, 128));
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Waits up to 500 x 10 ms, about 5 s, and returns quietly on timeout, leaving the failure
        // to the assertion that follows.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void decodesTheTrackLoopingTwiceThenStops() throws Exception {
        // With two loops the list shows the size report, then start, then one loop event between
        // the two passes, then stopped.
        decoder.setLoopCount(2);
        assertEquals(0, decoder.start(video("/sdcard/avc.mp4", MediaFormat.MIMETYPE_VIDEO_AVC)));
        awaitEvent("stopped");

        assertEquals(List.of("64x128", "start", "loop", "stopped"), events);
        assertFalse(decoder.decoding);
    }

    @Test
    public void noVideoTrackGives10001AndReleases() throws Exception {
        // An audio-only file has no video track, so the decoder reports -10001 and still reports
        // stopped after releasing.
        decoder.start(track("/sdcard/audio.mp4", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)));
        awaitEvent("stopped");

        assertEquals(List.of("error -10001", "stopped"), events);
        assertFalse(decoder.decoding);
    }

    @Test
    public void unsupportedHevcGives10007() throws Exception {
        // The HEVC track is rejected with -10007, followed by stopped.
        decoder.start(video("/sdcard/hevc.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC));
        awaitEvent("stopped");

        assertEquals(List.of("error -10007", "stopped"), events);
    }

    @Test
    public void pauseHoldsTheLoopAndResumeContinues() throws Exception {
        DecoderListener report = decoder.listener;
        decoder.listener = new DecoderListener() {
            // Setting paused inside onStart makes the loop halt right after its first frame, which
            // the frameIndex of 1 confirms. This wrapper forwards only three callbacks, so no size
            // or loop events appear.
            @Override public void onStart() { decoder.paused = true; report.onStart(); }
            @Override public void onDecodeStopped() { report.onDecodeStopped(); }
            @Override public void onResume() { report.onResume(); }
        };
        decoder.start(video("/sdcard/pause.mp4", MediaFormat.MIMETYPE_VIDEO_AVC));
        awaitEvent("start");
        // 300 ms with no new event shows the loop is holding rather than just being slow.
        Thread.sleep(300);
        assertEquals(List.of("start"), events);
        assertEquals(1, decoder.frameIndex);

        decoder.resume();
        awaitEvent("stopped");
        // the woken decoder may end before resume() reports
        assertEquals(Set.of("start", "resume", "stopped"), Set.copyOf(events));
    }

    /** The loop has seen the pause and waits for the lock, which the test holds while it resumes. */
    @Test
    public void resumeBeforeThePausedLoopWaitsIsNotLost() throws Exception {
        // onStart sets paused and then waits until the test holds decoder.lock, so the loop
        // reaches its wait only while the test owns the lock.
        CountDownLatch locked = new CountDownLatch(1);
        DecoderListener report = decoder.listener;
        decoder.listener = new DecoderListener() {
            @Override public void onStart() {
                decoder.paused = true;
                report.onStart();
                try { locked.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            @Override public void onDecodeStopped() { report.onDecodeStopped(); }
        };
        decoder.start(video("/sdcard/race.mp4", MediaFormat.MIMETYPE_VIDEO_AVC));
        awaitEvent("start");
        Thread loop = decoder.decodeThread;
        synchronized (decoder.lock) {
            locked.countDown();
            // Spins until the loop thread is BLOCKED inside decodeLoop, meaning it has seen paused
            // and is waiting to enter the lock; the test then resumes before letting go of the
            // lock.
            for (int i = 0; i < 500 && !(loop.getState() == Thread.State.BLOCKED
                    && loop.getStackTrace()[0].getMethodName().equals("decodeLoop")); i++) {
                Thread.sleep(10);
            }
            decoder.resume();
        }
        awaitEvent("stopped");
        // Reaching stopped proves the resume was not lost; no resume entry appears because this
        // wrapper does not forward onResume.
        assertEquals(List.of("start", "stopped"), events);
    }

    @Test
    public void progressTicksGoOnAfterPauseAndResume() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        MediaCodecPlayer mc = new MediaCodecPlayer();
        mc.config = new TCEffectConfig();
        mc.config.setEnableProgressCallback(true);
        mc.mediaInfo = new AnimJsonParser();
        mc.mediaInfo.frameCount = 20; // 10000 bytes in 512-byte samples
        mc.listener = new DecoderListener() {
            @Override public void onVideoProgress(int duration, int progress) { events.add("tick"); }
            @Override public void onLoopStart() { // holds the decoder mid-play, like a slow frame
                events.add("loop");
                try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        };
        mc.setLoopCount(2);
        CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        // Attaching the decoder to a CombinedEffectPlayer lets that player's pause and resume act
        // on it.
        player.mcPlayer = mc;
        mc.start(video("/sdcard/progress.mp4", MediaFormat.MIMETYPE_VIDEO_AVC));
        awaitEvent("loop");

        // Pausing must stop the progress ticks posted to the main looper, so the second idle
        // window below has to stay empty.
        player.pause();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(1, TimeUnit.SECONDS); // runs the tick queued before the pause
        events.clear();
        main.idleFor(1, TimeUnit.SECONDS);
        assertEquals(List.of(), events);
        player.resume();
        main.idleFor(1, TimeUnit.SECONDS);
        assertTrue(events.size() > 1); // ticks every 200 ms again
        // Releases the decoder thread held in onLoopStart so it can finish.
        hold.countDown();
    }

    private static float volume(AudioTrack track) {
        try {
            // Reads the private left-channel volume of android.media.PlayerBase, which AudioTrack
            // extends, through reflection; any lookup failure fails the test.
            Field volume = Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume");
            volume.setAccessible(true);
            return volume.getFloat(track);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The default ShadowMediaCodec passes the track through as PCM, in 512-byte buffers. */
    @Test
    public void audioPlaysTheTrackSilentWhenMutedUntilStopped() throws Exception {
        AudioPlayer audio = new AudioPlayer();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        List<Float> volumes = new CopyOnWriteArrayList<>();
        // An array lets the lambda, which runs on the audio thread, hand the track and its thread
        // back to the test.
        Object[] seen = new Object[2]; // the AudioTrack and its thread
        // The first buffer goes out at full volume and then sets muted. The second goes out at
        // volume 0 and, seeing muted, requests the stop. That gives two 512-byte buffers, 1024
        // bytes in all, with volumes of 1 and 0.
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> {
            seen[0] = t;
            seen[1] = Thread.currentThread();
            pcm.write(bytes, 0, bytes.length);
            volumes.add(volume(t));
            if (audio.muted) { // as MediaCodecPlayer.stop does while it plays
                audio.stopRequested = true;
                audio.releasePending = true;
            }
            audio.muted = true;
        });
        audio.start(track("/sdcard/a.mp4", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));
        // Waits up to about 5 s for the player to stop running, then joins its thread so the
        // assertions see the final state.
        for (int i = 0; i < 500 && audio.isRunning; i++) {
            Thread.sleep(10);
        }
        ((Thread) seen[1]).join(5000);

        assertArrayEquals(Arrays.copyOf(SAMPLES, 1024), pcm.toByteArray());
        assertEquals(List.of(1f, 0f), volumes);
        assertFalse(((Thread) seen[1]).isAlive());
        // STATE_UNINITIALIZED shows the AudioTrack was released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) seen[0]).getState());
    }
}
