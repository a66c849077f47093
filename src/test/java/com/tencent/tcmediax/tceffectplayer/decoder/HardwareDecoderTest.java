package com.tencent.tcmediax.tceffectplayer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HardwareDecoderTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final HardwareDecoder decoder = new HardwareDecoder();

    {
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
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[10000]);
        return path;
    }

    private static String video(String path, String mime) {
        return track(path, MediaFormat.createVideoFormat(mime, 64, 128));
    }

    private void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void decodesTheTrackLoopingTwiceThenStops() throws Exception {
        decoder.setLoopCount(2);
        assertEquals(0, decoder.start2(video("/sdcard/avc.mp4", MediaFormat.MIMETYPE_VIDEO_AVC)));
        awaitEvent("stopped");

        assertEquals(List.of("64x128", "start", "loop", "stopped"), events);
        assertFalse(decoder.decoding);
    }

    @Test
    public void noVideoTrackGives10001AndReleases() throws Exception {
        decoder.start2(track("/sdcard/audio.mp4", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)));
        awaitEvent("stopped");

        assertEquals(List.of("error -10001", "stopped"), events);
        assertFalse(decoder.decoding);
    }

    @Test
    public void unsupportedHevcGives10007() throws Exception {
        decoder.start2(video("/sdcard/hevc.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC));
        awaitEvent("stopped");

        assertEquals(List.of("error -10007", "stopped"), events);
    }

    @Test
    public void pauseHoldsTheLoopAndResumeContinues() throws Exception {
        DecoderListener report = decoder.listener;
        decoder.listener = new DecoderListener() {
            @Override public void onStart() { decoder.paused = true; report.onStart(); }
            @Override public void onDecodeStopped() { report.onDecodeStopped(); }
            @Override public void onResume() { report.onResume(); }
        };
        decoder.start2(video("/sdcard/pause.mp4", MediaFormat.MIMETYPE_VIDEO_AVC));
        awaitEvent("start");
        Thread.sleep(300);
        assertEquals(List.of("start"), events);
        assertEquals(1, decoder.frameIndex);

        decoder.resume();
        awaitEvent("stopped");
        assertEquals(List.of("start", "resume", "stopped"), events);
    }
}
