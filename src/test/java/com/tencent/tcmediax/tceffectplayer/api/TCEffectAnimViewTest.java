/*
 * Exercises how TCEffectPlayer picks and rebuilds its player implementation, and how
 * TCEffectAnimView turns player events into listener calls and child-view changes. Robolectric
 * stands in for the platform, so the tests run main-looper work by idling it and feed events
 * straight into view.onPlayEvent. Several tests rely on startPlay being refused while it still
 * builds the player. They then reach into that player's fields to check what was passed along or
 * released.
 */
package com.tencent.tcmediax.tceffectplayer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.McVodPlayer;
import com.tencent.tcmediax.tceffectplayer.player.TEPGPlayerImpl;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.player2.VideoTextureView;
import com.tencent.tcmediax.tceffectplayer.sender.EffectSenderFacade;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TCEffectAnimViewTest {

    /**
     * Builds a config with only the animation type and codec set, the two settings these tests
     * vary.
     */
    private static TCEffectConfig config(TCEffectConfig.AnimType type, TCEffectConfig.CodecType codec) {
        TCEffectConfig config = new TCEffectConfig();
        config.setAnimType(type);
        config.setCodecType(codec);
        return config;
    }

    @Test
    public void factoryPicksThePlayerByTypeAndCodec() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // With no config the file extension decides: .tcmp4 goes to TEPGPlayerImpl and .mp4 to
        // CombinedEffectPlayer. The third case shows that an MP4 type with the TX_LITEAV_SDK codec
        // wins over the .tcmp4 extension.
        assertTrue(EffectPlayer.ImplFactory.create(c, "/a/b.tcmp4", null) instanceof TEPGPlayerImpl);
        assertTrue(EffectPlayer.ImplFactory.create(c, "/a/b.mp4", null) instanceof CombinedEffectPlayer);
        assertTrue(EffectPlayer.ImplFactory.create(c, "/a/b.tcmp4", config(TCEffectConfig.AnimType.MP4,
                TCEffectConfig.CodecType.TX_LITEAV_SDK)) instanceof McVodPlayer);
    }

    /** The settings are applied by play(), before the player's licence check refuses the start. */
    @Test
    public void recordedValuesReachARebuiltPlayer() {
        TCEffectPlayer player = new TCEffectPlayer(RuntimeEnvironment.getApplication());
        ITCEffectPlayListener listener = (p, event, param) -> { };
        player.setConfig(config(TCEffectConfig.AnimType.MP4, TCEffectConfig.CodecType.TX_LITEAV_SDK));
        player.setPlayListener(listener);
        player.setMute(true);
        player.setRate(2f);
        player.setRenderRotation(-90);
        player.setStartTime(500);
        // The start is refused with -10009, yet a player is built from the config, and the next
        // lines inspect that player.
        assertEquals(-10009, player.startPlay("/a/b.mp4"));
        EffectPlayer first = player.getPluginManager().player;
        assertTrue(first instanceof McVodPlayer);
        // A second start with an unchanged config keeps the same player instance.
        player.startPlay("/a/c.mp4");
        assertSame(first, player.getPluginManager().player);

        TCEffectConfig other = config(TCEffectConfig.AnimType.MP4, TCEffectConfig.CodecType.DEFAULT);
        player.setConfig(other);
        player.setConfig(other); // set again before the start: still a change
        player.startPlay("/a/c.mp4");
        // A codec change forces a new CombinedEffectPlayer, and every setting recorded on
        // TCEffectPlayer earlier is replayed into it. The rotation of -90 comes out as 270, the
        // same quarter turn expressed within 0 to 359.
        CombinedEffectPlayer rebuilt = (CombinedEffectPlayer) player.getPluginManager().player;
        assertNotSame(first, rebuilt);
        assertSame(other, rebuilt.effectConfig);
        assertSame(listener, rebuilt.listener);
        assertTrue(rebuilt.muted);
        assertEquals(2f, rebuilt.rate, 0f);
        assertEquals(270, rebuilt.renderRotation);
        assertEquals(500, rebuilt.startTime);
    }

    @Test
    public void viewHandlesThePlayerEvents() {
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        view.setPlayListener(new TCEffectAnimView.IAnimPlayListener() {
            public void onPlayStart() { heard.add("start"); }
            public void onPlayError(int errorCode) { heard.add("error " + errorCode); }
            public void onPlayEvent(int event, Bundle param) { heard.add("event " + event); }
            public void onPlayEnd() { heard.add("end"); }
        });
        TCEffectConfig config = new TCEffectConfig();
        view.setConfig(config);
        // Progress callbacks are off in this config, so this first event is not heard. The view
        // keeps the config object by reference, so enabling the option on the next line takes
        // effect without another setConfig.
        view.onPlayEvent(null, 2005, new Bundle());
        config.setEnableProgressCallback(true);
        view.onPlayEvent(null, 2005, new Bundle());
        // Each event goes to onPlayEvent first; as the expected list shows, this one is then
        // followed by onPlayStart.
        view.onPlayEvent(null, 2003, null);
        view.onPlayEvent(null, 200002, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the queued main-looper work has run, the view holds a VideoTextureView as its
        // second child.
        VideoTextureView texture = (VideoTextureView) view.getChildAt(1);
        Bundle size = new Bundle();
        // EVT_PARAM1 and EVT_PARAM2 carry the video width and height; after idling, the texture
        // view reports the height of 640.
        size.putInt("EVT_PARAM1", 360);
        size.putInt("EVT_PARAM2", 640);
        view.onPlayEvent(null, 200003, size);
        TCEffectAnimInfo info = new TCEffectAnimInfo(1, 2000, 360, 640, 25, null);
        view.onPlayEvent(null, 200004, PlayerUtils.AnimInfoBundles.toBundle(info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, texture.videoSize.height);
        assertEquals(25, view.getTCAnimInfo().frameRate);
        // An error event is reported twice: once as an event, then through onPlayError with the
        // same code.
        view.onPlayEvent(null, -10006, PlayerUtils.EventBundles.ofMessage("bad file"));
        view.onPlayEvent(null, 2006, null);
        // The end event removes the texture view again, leaving one child.
        assertEquals(1, view.getChildCount());
        assertEquals(List.of("event 2005", "event 2003", "start", "event 200002", "event 200003",
                "event 200004", "event -10006", "error -10006", "event 2006", "end"), heard);
        // Stopping with true drops the stored animation info.
        view.stopPlay(true);
        assertNull(view.getTCAnimInfo());
    }

    @Test
    public void onDestroyStopsAndClearsTheSenderThenDetachReleases() throws Exception {
        // An empty temp file is enough, because ShadowMediaPlayer plays the MediaInfo registered
        // for this path: 1000 ms long, with rendering start reported 1 ms in.
        String path = File.createTempFile("anim", ".mp4").getPath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        view.setVideoMode(TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE);
        view.startPlay(path, List.of(new TCEffectParam())); // refused; builds player and sender
        CombinedEffectPlayer player = (CombinedEffectPlayer) view.getTCEffectPlayer().getPluginManager().player;
        player.playUrl = path; // as startPlay does after the check
        player.startPlayTask(new FileContainer(path));
        // Handing over a surface lets the player go on to render, and after 100 ms of main-looper
        // time it counts as playing.
        player.setAvailableSurfaceTexture(new SurfaceTexture(0), 64, 128);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.isPlaying());
        EffectSenderFacade sender = ReflectionHelpers.getField(view, "mEffectSender");
        CountDownLatch busy = new CountDownLatch(1);
        boolean[] ran = {false};
        // The first task blocks the sender's handler thread until the latch is released, so the
        // second task is still queued when onDestroy runs.
        sender.handler.post(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        sender.handler.post(() -> ran[0] = true);

        // onDestroy has to stop playback and drop the sender's pending tasks; the assertions below
        // show that the queued task never ran and that the handler thread ended.
        view.onDestroy();
        busy.countDown();
        sender.handler.getLooper().getThread().join(5000);
        assertFalse(view.isPlaying());
        assertFalse(ran[0]);
        assertFalse(sender.handler.getLooper().getThread().isAlive());
        // Detaching from the window is what releases the surface texture and the inner
        // MediaPlayer.
        view.onDetachedFromWindow();
        assertNull(player.surfaceTexture);
        assertNull(player.advPlayer.mediaPlayer);
    }
}
