/*
 * Tests McVodPlayer's codec path and its VOD fallback with Robolectric's media shadows. start
 * registers the given tracks with ShadowMediaExtractor and a one-second clip with
 * ShadowMediaPlayer for a temp file. It then starts playback and, once 200002 arrives, supplies
 * the surface the view would. play waits further for 2006. The tests check the event order of a
 * plain decode, that a stop during the config parse leaves the decoder idle, the switch to VOD
 * with audio frames on a decode error, and that stopping after a pause ends the audio thread and
 * releases its track.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.PreloadAnimInfoTest;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAudioFrameData;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts behind the licence check, at startPlayInternal, in video mode NONE (no config to parse). */
@RunWith(RobolectricTestRunner.class)
public class McVodPlayerTest {

    /**
     * Events can arrive from the decode thread, so the list must tolerate appends while the test
     * thread reads it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final McVodPlayer player = new McVodPlayer(RuntimeEnvironment.getApplication());

    private void play(MediaFormat format) throws Exception {
        start(format);
        idleUntil(() -> events.contains(2006));
    }

    private void start(MediaFormat... formats) throws Exception {
        // A real file is needed because FileContainer refuses missing paths; its empty content is
        // never decoded, since the shadows supply the tracks.
        String path = File.createTempFile("anim", ".mp4").getPath();
        for (MediaFormat format : formats) {
            // Durations are in microseconds: one second per track.
            format.setLong(MediaFormat.KEY_DURATION, 1000000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[10000]);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleInfoAtOffset(1, 3, 0); // first video frame rendered
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        player.setVideoMode(TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE);
        player.setPlayListener((p, event, bundle) -> events.add(event));
        // startPlayInternal is entered directly, so currentUrl is set here to match the file being
        // played.
        player.currentUrl = path;
        player.startPlayInternal(new FileContainer(path));
        // The surface is supplied only after the player asks for it with 200002, as a view's
        // TextureView would.
        idleUntil(() -> events.contains(200002));
        // The view answers 200002 with its TextureView's surface.
        player.setAvailableSurfaceTexture(new SurfaceTexture(0), 64, 128);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms looper time plus 2 ms of real sleep, about 5 s of looper
        // time. It returns silently and leaves the miss to the assertion that follows.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void decodesWithEventsInOrder() throws Exception {
        play(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 128));

        // 200003 has no fixed place in the order, so the test only checks that it came, then
        // removes it before comparing the rest.
        assertTrue(events.contains(200003));
        events.remove(Integer.valueOf(200003)); // posted from the decode thread, racing 2013
        assertEquals(List.of(200002, 2013, 2003, 2006), events);
    }

    /** A split file, stopped before its config parse has started it; the surface is ready. */
    @Test
    public void stopWhileTheConfigIsParsedStartsNothing() throws Exception {
        File file = File.createTempFile("split", ".mp4");
        // The config places a 300x400 rgb frame at x 0 and the alpha frame at x 308, so the video
        // is 308 + 300 = 608 wide, matching the track below.
        String path = PreloadAnimInfoTest.mp4(file.getParentFile(), file.getName(),
                "{\"width\":300,\"height\":400,\"rgbFrame\":[0,0,300,400],\"alphaFrame\":[308,0,300,400]}").getPath();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 608, 400);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[10000]);
        // The surface is marked ready in advance, so nothing waits on a 200002 answer and the only
        // thing stopPlay can interrupt is the parse.
        player.surfaceTexture = new SurfaceTexture(0);
        player.surfaceReady = true;
        player.currentUrl = path;
        player.startPlayInternal(new FileContainer(path));
        // stopPlay comes straight after the start, while the parse thread may still be running.
        player.stopPlay(false);
        // Joining the parse thread and then idling the looper lets both the parse and anything it
        // posted finish before the check.
        player.parseThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // decoding false means the decoder was never started, even though the parse may have
        // completed after the stop.
        assertFalse(player.avDecoder.decoding);
    }

    @Test
    public void decodeErrorReplaysTheFileOnVodWithAudioFrames() throws Exception {
        TCEffectConfig config = new TCEffectConfig();
        // The LiteAV codec type with audio frame callbacks on, given an audio-only AAC track in
        // video mode NONE. The test expects a switch to VOD mode, not an error.
        config.setCodecType(TCEffectConfig.CodecType.TX_LITEAV_SDK);
        config.setEnableAudioFrameCallback(true);
        player.setConfig(config);
        List<TCEffectAudioFrameData> frames = new CopyOnWriteArrayList<>();
        player.setAudioFrameDataListener(frames::add);
        play(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        // Audio frames can arrive after 2006, so the test waits for them separately.
        idleUntil(() -> !frames.isEmpty());

        assertTrue(player.isVodMode());
        // The event list is the failure message. indexOf > 0 also requires some event before 2003.
        assertTrue(events.toString(), events.indexOf(2003) > 0 && !events.contains(-10011));
        assertEquals(Integer.valueOf(2006), events.get(events.size() - 1));
        assertTrue(!frames.isEmpty());
    }

    @Test
    public void pauseThenStopEndsTheAudioThreadAndReleasesItsTrack() throws Exception {
        // An array lets the listener lambda store the first AudioTrack and the thread that writes
        // to it.
        Object[] seen = new Object[2]; // the AudioTrack and its thread
        // The listener sees data written to any shadow AudioTrack. On the first write it records
        // the track and thread and pauses the player from that thread.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            if (seen[0] == null) {
                seen[0] = track;
                seen[1] = Thread.currentThread();
                player.pause();
            }
        });
        start(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 128),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        // Both WAITING and TIMED_WAITING end in "WAITING", so the loop waits until the paused
        // audio thread parks.
        idleUntil(() -> seen[1] != null && ((Thread) seen[1]).getState().toString().endsWith("WAITING"));
        // Stopping with clear must wake the parked thread and let it exit within the 5 s join.
        player.stopPlay(true);
        ((Thread) seen[1]).join(5000);

        assertFalse(((Thread) seen[1]).isAlive());
        // An AudioTrack reports STATE_UNINITIALIZED after release(), so its track must have been
        // released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) seen[0]).getState());
    }
}
