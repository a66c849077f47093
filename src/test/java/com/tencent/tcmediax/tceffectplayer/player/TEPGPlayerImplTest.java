/*
 * Tests TEPGPlayerImpl from loadAndPrepare, with small text files as PAG input. Lines such as
 * size, frameRate, frames, duration, image and text set what the PAGFile reports. setUp gives the
 * player a plain EffectImageView as pagView and records each event code with its bundle in two
 * parallel lists. Each test writes a file to a TemporaryFolder, loads it and pumps the main looper
 * until an event arrives. It then checks the events, the anim info carried by 200004, or the
 * view's frames and composition.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.libtcpag.PAGFile;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.player2.EffectImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** TCMP4 playback after the licence check (loadAndPrepare), on PAG description files. */
@RunWith(RobolectricTestRunner.class)
public class TEPGPlayerImplTest {
    /**
     * 60 frames at 30 fps last 60 / 30 = 2 s, which is the 2000 ms the first test expects.
     */
    private static final String TWO_SECONDS = "size 720 1280\nframeRate 30\nframes 60\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Parallel lists: params.get(i) is the bundle of events.get(i). events also serves as the lock
     * the newer-start test holds.
     */
    private final List<Integer> events = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();
    private TEPGPlayerImpl player;

    @Before
    public void setUp() {
        player = new TEPGPlayerImpl(RuntimeEnvironment.getApplication());
        // An EffectImageView set in directly lets the tests read videoSize, frame count, current
        // frame and composition.
        player.pagView = new EffectImageView(RuntimeEnvironment.getApplication());
        player.setPlayListener((p, event, param) -> {
            events.add(event);
            params.add(param);
        });
    }

    private String file(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    /** Runs the main looper (and lets the loading thread work) until the event came. */
    private void runUntil(int event) throws InterruptedException {
        // At most 1000 rounds of 1 ms real sleep and 10 ms of looper time. The assertion then
        // names the missing code and the events seen.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private TCEffectAnimInfo animInfo() {
        // The anim info is the EVT_PARAM1 parcelable of the first 200004 bundle.
        return params.get(events.indexOf(200004)).getParcelable("EVT_PARAM1");
    }

    @Test
    public void playsDescriptionFileToTheEnd() throws Exception {
        player.loadAndPrepare(file("a.tcmp4", TWO_SECONDS));
        runUntil(2006);
        assertEquals(Arrays.asList(200004, 2003, 2006), events);
        TCEffectAnimInfo info = animInfo();
        // Type 2, size 720x1280 from the size line, and 60 frames / 30 fps = 2000 ms.
        assertEquals(Arrays.asList(2, 720, 1280, 2000L),
                Arrays.asList(info.type, info.width, info.height, info.duration));
        assertEquals(1280, player.pagView.videoSize.height);
    }

    @Test
    public void missingFileGivesBadFile() throws Exception {
        // The file is never written, so the load must fail.
        player.loadAndPrepare(new File(tmp.getRoot(), "none.tcmp4").getPath());
        runUntil(-10006);
        // Only the error is reported, with no 200004 before it.
        assertEquals(Collections.singletonList(-10006), events);
    }

    @Test
    public void newerStartDropsOlderLoad() throws Exception {
        // The older load blocks at its first log line while the test holds events.
        String older = file("older.tcmp4", TWO_SECONDS);
        String newer = file("newer.tcmp4", "size 100 200\nframeRate 30\nframes 300\n");
        PrintStream log = ShadowLog.stream;
        // Replaces ShadowLog's output: any line ending in "run for" plus the older path enters
        // synchronized(events), so the older load's thread blocks there while the test holds that
        // monitor. Other lines are dropped.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.endsWith("run for " + older)) {
                    synchronized (events) {
                    }
                }
            }
        };
        // Both loads start and the newer reaches 2003 while the older is stuck at its log line.
        synchronized (events) {
            player.loadAndPrepare(older);
            player.loadAndPrepare(newer);
            runUntil(2003);
        }
        // Restoring the stream and leaving the lock lets the older load resume. The sleep and idle
        // give it time to post, and the assertions show that its result was dropped.
        ShadowLog.stream = log;
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(newer, ((PAGFile) player.pagView.getComposition()).path());
        assertEquals(Arrays.asList(200004, 2003), events);
    }

    @Test
    public void rateSetBeforeLoadStretchesDuration() throws Exception {
        // At rate 2 the two-second file should report 2000 / 2 = 1000 ms and 60 / 2 = 30 frames.
        player.setRate(2f);
        player.loadAndPrepare(file("a.tcmp4", TWO_SECONDS));
        runUntil(2003);
        assertEquals(1000L, animInfo().duration);
        assertEquals(30, player.pagView.numFrames());
    }

    @Test
    public void seekPicksFrame() throws Exception {
        player.loadAndPrepare(file("a.tcmp4", TWO_SECONDS));
        runUntil(2003);
        // Pausing keeps playback from moving the frame between seek and check.
        player.pause();
        // 1500 ms at 30 fps is frame 45.
        player.seekTo(1500);
        assertEquals(45, player.pagView.currentFrame());
        // A quarter of 60 frames is frame 15.
        player.seekProgress(0.25f);
        assertEquals(15, player.pagView.currentFrame());
        // Progress 1 maps to 59, the last index of frames 0 to 59, not 60.
        player.seekProgress(1f);
        assertEquals(59, player.pagView.currentFrame());
    }

    @Test
    public void preloadGivesMixInfo() throws Exception {
        // The duration line is in microseconds: 3000000 gives the 3000 ms expected below.
        TCEffectAnimInfo info = TCEffectPlayer.preloadTCAnimInfo(file("m.tcmp4",
                "size 720 1280\nframeRate 25\nduration 3000000\nimage 0 0 100 100\n"
                        + "text 0 100 720 200 Hello world\n"), null);
        assertEquals(Arrays.asList(2, 720, 1280, 3000L),
                Arrays.asList(info.type, info.width, info.height, info.duration));
        assertEquals("Hello world", info.mixInfo.textItems.get(0).text);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(info.mixInfo.textItems.size(),
                info.mixInfo.imageItems.size()));
    }

    @Test
    public void fetchedTextReachesEditableLayer() throws Exception {
        // fetchText's answer should replace the file's "Hello" in the first text layer; fetchImage
        // returns null.
        player.setMixFetchResourceHandler(new IFetchResource() {
            public Bitmap fetchImage(TCEffectAnimInfo.MixInfo.MixItem item) { return null; }
            public String fetchText(TCEffectAnimInfo.MixInfo.MixItem item) { return "Happy birthday"; }
        });
        player.loadAndPrepare(file("t.tcmp4", TWO_SECONDS + "text 0 0 720 100 Hello\n"));
        runUntil(2003);
        assertEquals("Happy birthday", player.pagFile.getTextData(0).text);
    }
}
