/*
 * Tests VodPlayerReflect against Robolectric's shadow MediaPlayer and MediaExtractor. It covers
 * the events of one play, loop counting through CombinedEffectPlayer, audio frames reaching the
 * listener only when the config enables them, and the SDK provider's class names. mediaFile
 * registers a 1000 ms fake media at a path and returns the path. idle moves the main looper clock
 * forward so the shadow player's callbacks fire.
 */
package com.tencent.tcmediax.tceffectplayer.vodsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerReflectTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String mediaFile(String path) {
        // Duration 1000 ms and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleInfoAtOffset(1, 3, 0); // MEDIA_INFO_VIDEO_RENDERING_START
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        return path;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAFileWaitingForResumeAndReportsItsEvents() {
        List<Integer> events = new ArrayList<>();
        List<Bundle> progress = new ArrayList<>();
        VodPlayerReflect player = new VodPlayerReflect(context);
        player.setVodListener((p, event, bundle) -> {
            events.add(event);
            if (event == 2005) {
                progress.add(bundle);
            }
        });
        // With autoplay off, playback waits for the resume call that follows.
        player.setAutoPlay(false);
        player.startVodPlay(mediaFile("/sdcard/vod.mp4"));
        player.resume();
        idle(1500);

        // The event list must start with 2013, have 2003 before the first 2005, end with 2006, and
        // contain no 6001 for a single play.
        assertEquals(Integer.valueOf(2013), events.get(0));
        assertTrue(events.indexOf(2003) < events.indexOf(2005));
        assertEquals(Integer.valueOf(2006), events.get(events.size() - 1));
        assertEquals(-1, events.indexOf(6001));
        assertEquals(1000, progress.get(0).getInt("EVT_PLAY_DURATION_MS"));
        // The 1000 ms duration reported in the event bundle comes back from getDuration as 1.
        assertEquals(1f, player.getDuration(), 0f);
    }

    @Test
    public void combinedPlayerCountsLoopsDownOnLoopEvents() {
        List<Integer> events = new ArrayList<>();
        CombinedEffectPlayer effectPlayer = new CombinedEffectPlayer(context);
        effectPlayer.vodPlayer = new VodPlayerReflect(context);
        effectPlayer.setPlayListener((p, event, bundle) -> {
            if (event == 6001 || event == 2006) {
                events.add(event);
            }
        });
        // Two plays of 1000 ms fit in the 3500 ms idle below. The expected list holds one 6001
        // followed by one 2006.
        effectPlayer.setLoopCount(2);
        effectPlayer.vodPlayer.startVodPlay(mediaFile("/sdcard/loop.mp4"));
        idle(3500);

        assertEquals(List.of(6001, 2006), events);
    }

    /** How many of 10000 audio bytes reach the listener. */
    private int audioBytes(String path, TCEffectConfig config) throws Exception {
        // An audio track of 10000 zero bytes is registered for the same path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[10000]);
        AtomicInteger bytes = new AtomicInteger();
        VodPlayerReflect player = new VodPlayerReflect(context);
        player.setConfig(config);
        player.setVodAudioFrameDataListener(frame -> bytes.addAndGet(frame.size));
        player.startVodPlay(mediaFile(path));
        // Polls for up to 100 rounds of 20 ms looper time plus a 10 ms real sleep, which lets any
        // other thread run, and stops early once all 10000 bytes arrived.
        for (int i = 0; i < 100 && bytes.get() < 10000; i++) {
            idle(20);
            Thread.sleep(10);
        }
        return bytes.get();
    }

    @Test
    public void audioFramesReachTheListenerOnlyWhenAskedFor() throws Exception {
        TCEffectConfig config = new TCEffectConfig();
        config.setCodecType(TCEffectConfig.CodecType.TX_LITEAV_SDK);
        config.setEnableAudioFrameCallback(true);
        assertEquals(10000, audioBytes("/sdcard/audio.mp4", config));
        // With no config the callback stays off, so nothing arrives even after all 100 rounds.
        assertEquals(0, audioBytes("/sdcard/quiet.mp4", null));
    }

    @Test
    public void tommyProviderNamesTheClassesThePlayerLoads() throws Exception {
        SdkProvider provider = VodPlayerReflect.getProvider();
        assertTrue(provider instanceof TommySdkProvider);
        // Each class name the provider gives must load, and the listener it creates must be an
        // instance of the named audio-frame listener class.
        Class.forName(provider.getConfigClassName());
        Class.forName(provider.getListenerClassName());
        assertTrue(Class.forName(provider.getAudioFrameListenerClassName())
                .isInstance(provider.createAudioFrameListener(d -> { })));
        assertTrue(VodPlayerReflect.isSdkAvailable());
    }
}
