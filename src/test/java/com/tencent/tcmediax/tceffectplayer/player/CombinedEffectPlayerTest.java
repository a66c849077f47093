/*
 * Tests CombinedEffectPlayer from the point its start tasks take over, with Robolectric's
 * ShadowMediaPlayer playing a one-second clip and every event code the player reports recorded in
 * order. setUp fills in the fields a config parse would leave: a 360x640 AnimJsonParser, the url
 * and the FileContainer. It also makes the listener answer 200002 by posting a 720x1280 surface
 * texture, as the view would. Each test starts one path (innerStartPlay, startPlayTask,
 * MpStartTask or McStartTask) and pumps the main looper with runUntil until the awaited code
 * arrives. It then compares the event sequence or the player's fields with what that path should
 * leave.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.decoder.MediaCodecPlayer;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Behind the licence check: the start tasks and what runs after them. ShadowMediaPlayer is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CombinedEffectPlayerTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh player and
     * an empty event list.
     */
    private final CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
    /**
     * A copy-on-write list can be read by the polling test thread while another thread appends to
     * it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private FileContainer file;
    /**
     * Holds the bundle of the last 200003, which the VIDEO_MODE_NONE test reads for the reported
     * width and height.
     */
    private Bundle size;

    @Before
    public void setUp() throws Exception {
        // The file must exist because FileContainer throws FileNotFoundException for a missing
        // path. It stays empty because the shadows supply all media data.
        File f = File.createTempFile("anim", ".mp4");
        f.deleteOnExit();
        file = new FileContainer(f.getPath());
        // A duration of 1000 ms and a preparation delay of 0, so the clip ends after one second of
        // looper time, or two seconds when the loop count is 2.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The shadow looks media info up by data source, so the key must be the same path the
        // player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), info);
        // What the parse of the file's config leaves (startPlayTask runs it before the start task).
        AnimJsonParser anim = new AnimJsonParser();
        anim.width = 360;
        anim.height = 640;
        // Handing the parser in directly lets the start tasks run without parsing a config from
        // the empty file.
        player.configParser.animParser = anim;
        player.playUrl = file.path;
        player.fileContainer = file;
        player.setPlayListener((p, event, bundle) -> {
            events.add(event);
            if (event == 200003) size = bundle;
            if (event == 200002) { // as TCEffectAnimView does: a new TextureView, whose texture becomes available
                // Posting defers the answer to a later turn of the main looper, outside the
                // listener call; runUntil's idling is what runs it.
                new Handler(Looper.getMainLooper()).post(
                        () -> player.setAvailableSurfaceTexture(new SurfaceTexture(0), 720, 1280));
            }
        });
    }

    private static void idle(long ms) {
        // idleFor advances Robolectric's clock and runs whatever falls due, so the shadow player's
        // timed callbacks fire only while a test idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus a 2 ms real sleep for background threads.
        // After about 10 s of looper time it returns without failing and leaves the next assertion
        // to catch the miss.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(2);
        }
    }

    private void surface() throws InterruptedException {
        // Supplies the surface before the start task runs and waits for surfaceAvailable, so the
        // task finds the surface ready.
        player.setAvailableSurfaceTexture(new SurfaceTexture(0), 720, 1280);
        runUntil(() -> player.surfaceAvailable);
    }

    private List<Integer> only(Integer... codes) {
        // Keeps only the listed codes, in arrival order and with repeats. For example, [2013,
        // 2005, 2005, 2003] filtered with only(2013, 2003) gives [2013, 2003].
        List<Integer> wanted = List.of(codes);
        return events.stream().filter(wanted::contains).collect(Collectors.toList());
    }

    @Test
    public void startWaitsForTheSurfaceThenReportsPreparedInfoStartAndEnd() throws Exception {
        // No surface has been given yet, so the expected sequence opens with the 200002 request
        // that setUp's listener answers.
        player.innerStartPlay(file);
        runUntil(() -> events.contains(2006));

        assertEquals(List.of(200002, 2013, 200004, 2003, 2006), events);
        // The player must have let go of its mix render once playback ended.
        assertNull(player.mixRender);
    }

    @Test
    public void progressWhenEnabledAndLoopCountTwoPlaysTwice() throws Exception {
        TCEffectConfig config = new TCEffectConfig();
        // Progress every 100 ms and two loops: the one-second clip should run for about 2000 ms of
        // looper time.
        config.setEnableProgressCallback(true);
        config.setProgressCallbackIntervalMs(100);
        player.setConfig(config);
        player.setLoopCount(2);
        surface();
        new MpStartTask(player, file).run();
        runUntil(() -> events.contains(2003));
        // At 1500 ms the second pass is still running, so 2006 must not have arrived yet.
        idle(1500);

        assertFalse(events.contains(2006));
        // indexOf gives -1 for a missing code, so this also fails when no 2005 was reported.
        assertTrue(events.indexOf(2005) > events.indexOf(2003));
        runUntil(() -> events.contains(2006));
        // A single 2013/2003 pair shows that the second pass of the loop reports no new start.
        assertEquals(List.of(2013, 2003, 2006), only(2013, 2003, 2006));
    }

    @Test
    public void mediaPlayerErrorFallsBackToVodAndPlaysOn() throws Exception {
        surface();
        new MpStartTask(player, file).run();
        runUntil(() -> events.contains(2003));
        // invokeErrorListener has the shadow call the error listener that advPlayer set on its
        // MediaPlayer, as a device error would.
        shadowOf(player.advPlayer.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        runUntil(() -> events.contains(2006));

        assertNotNull(player.vodPlayer);
        // the MediaPlayer's start, then the VOD player's from the beginning
        assertEquals(List.of(2013, 200004, 2003, 2013, 200004, 2003, 2006), only(2013, 200004, 2003, 2006));
    }

    @Test
    public void vodFallbackWithoutConfigPlaysToTheEndWithoutProgressInTheView() throws Exception {
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        List<String> heard = new CopyOnWriteArrayList<>();
        // The view's own listener records what the view passes on, to compare with what the player
        // emits.
        view.setPlayListener(new TCEffectAnimView.IAnimPlayListener() {
            public void onPlayStart() { heard.add("start"); }
            public void onPlayError(int errorCode) { heard.add("error " + errorCode); }
            public void onPlayEvent(int event, Bundle param) { heard.add("event " + event); }
            public void onPlayEnd() { heard.add("end"); }
        });
        player.setPlayListener((p, event, bundle) -> {
            events.add(event);
            // The view receives each event exactly as the player reports it.
            view.onPlayEvent(p, event, bundle);
        });
        surface();
        new MpStartTask(player, file).run();
        runUntil(() -> heard.contains("start"));
        shadowOf(player.advPlayer.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        runUntil(() -> heard.contains("end"));

        // The player still emits 2005 after switching to VOD, but the view, which was given no
        // config, must not pass it on.
        assertTrue(events.contains(2005));
        assertFalse(heard.contains("event 2005"));
        assertTrue(heard.contains("end"));
    }

    @Test
    public void mediaCodecStartPlaysOnItsOwn() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 128);
        // KEY_DURATION is in microseconds, so 1_000_000 makes a one-second track. The 10000 bytes
        // give the extractor sample data to read.
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, new byte[10000]);
        // Setting mcPlayer directly sends McStartTask through MediaCodec rather than MediaPlayer.
        player.mcPlayer = new MediaCodecPlayer();
        surface();
        new McStartTask(player, file).run();
        runUntil(() -> events.contains(2006));

        // Including -10011 in the filter makes any occurrence of it break the equality.
        assertEquals(List.of(2013, 200004, 2003, 2006), only(2013, 200004, 2003, 2006, -10011));
    }

    @Test
    public void stopPlayWithClearReleasesTheRenderAndEndsPlayback() throws Exception {
        surface();
        new MpStartTask(player, file).run();
        runUntil(() -> events.contains(2003));
        // The render thread is taken before stopPlay, because stopPlay clears mixRender.
        Thread renderThread = player.mixRender.handler.getLooper().getThread();
        player.stopPlay(true);

        assertNull(player.mixRender);
        assertFalse(player.surfaceAvailable);
        assertFalse(player.isPlaying());
        // A bounded join followed by isAlive shows that stopping with clear also ends the render
        // looper's thread.
        renderThread.join(5000);
        assertFalse(renderThread.isAlive());
        // Idling past the clip's one-second end shows that a stopped player reports no end.
        idle(1500);
        assertFalse(events.contains(2006));
    }

    @Test
    public void videoModeNonePlaysWithoutParseOrRenderAndReportsTheRawSize() throws Exception {
        // as a device does; the shadow never calls the size listener itself
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(file.path)).scheduleEventAtOffset(1, (mp, s) ->
                ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener")
                        .onVideoSizeChanged(mp, 64, 128));
        // startPlayTask runs the full start, config parse included. With VIDEO_MODE_NONE the test
        // expects no parse, no 200004 and no render.
        player.setVideoMode(TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE);
        player.startPlayTask(file);
        runUntil(() -> events.contains(2006));

        // Unlike the MediaPlayer path there is no 200004, and 200003 follows 2003, carrying the
        // 64x128 size from the scheduled size event.
        assertEquals(List.of(200002, 2013, 2003, 200003, 2006), events);
        assertEquals(List.of(64, 128), List.of(size.getInt("EVT_PARAM1"), size.getInt("EVT_PARAM2")));
        assertNull(player.configParser.animParser);
        assertNull(player.mixRender);
    }

    @Test
    public void surfaceDestroyedAndDetachReleaseSubPlayerRenderAndMediaPlayer() throws Exception {
        surface();
        new MpStartTask(player, file).run();
        runUntil(() -> events.contains(2003));
        // Keeps the MediaPlayer so its shadow state can be checked after the switch to VOD and the
        // release.
        MediaPlayer mp = player.advPlayer.mediaPlayer;
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // on to VOD
        runUntil(() -> player.vodPlayer != null && player.vodPlayer.isPlaying());
        // Called in the same order the view uses on detach.
        player.onSurfaceTextureDestroyed(); // the view's detach calls both
        player.onDetach();

        assertFalse(player.vodPlayer.isPlaying());
        assertNull(player.mixRender);
        // ShadowMediaPlayer enters END after release(), so the abandoned MediaPlayer must have
        // been released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }
}
