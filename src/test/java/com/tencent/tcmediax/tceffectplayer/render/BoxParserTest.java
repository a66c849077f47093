/*
 * Tests how CombinedEffectPlayer reports a config read from an MP4 file. It covers error codes for
 * a wrong video layout, for broken JSON and for JSON without a size, and it checks that a newer
 * startPlayTask supersedes a parse still running. The player's listener records every event as a
 * string in events, with the reported size added for code 200001. parse starts a task, waits for
 * parseThread and then runs main-looper tasks, so events posted from the parse reach the list.
 * SlowFile holds the parse thread inside parseConfig until the test releases it.
 */
package com.tencent.tcmediax.tceffectplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.PreloadAnimInfoTest;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BoxParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());

    {
        // Records the event code, and for 200001 appends width x height taken from EVT_PARAM1 and
        // EVT_PARAM2, for example "200001 20x30".
        player.listener = (p, event, bundle) -> events.add(event
                + (event == 200001 ? " " + bundle.getInt("EVT_PARAM1") + "x" + bundle.getInt("EVT_PARAM2") : ""));
    }

    private FileContainer file(String name, String json) throws IOException {
        return new FileContainer(PreloadAnimInfoTest.mp4(tmp.getRoot(), name, json).getPath());
    }

    private void parse(FileContainer file) throws InterruptedException {
        player.startPlayTask(file);
        // The join is capped at 5 s, and idling afterwards delivers what the parse posted to the
        // main looper.
        player.parseThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongVideoModeOrBrokenJsonIsReportedAsItsCode() throws Exception {
        // Alpha left of colour is the reverse layout; the player asks for SPLIT_HORIZONTAL.
        parse(file("reverse.mp4", "{\"width\":30,\"height\":40,\"videoWidth\":64,\"videoHeight\":40,"
                + "\"rgbFrame\":[34,0,30,40],\"alphaFrame\":[0,0,30,40]}"));
        parse(file("broken.mp4", "{\"width\":30,\"height\""));
        parse(file("nosize.mp4", "{\"fps\":25}"));
        // One code per file in parse order: -10010 for the reverse layout, then -10005 for both
        // the truncated JSON and the JSON without width and height.
        assertEquals("[-10010, -10005, -10005]", events.toString());
    }

    /** Blocks the parse thread inside parseConfig until released. */
    static class SlowFile extends FileContainer {
        final CountDownLatch inParse = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        SlowFile(String path) throws IOException {
            super(path);
        }

        /**
         * Walks its own call stack, and on the first call made from parseConfig it signals inParse
         * and blocks up to 5 s on release. Later calls pass straight through because inParse is
         * already at zero.
         */
        @Override
        public String toString() {
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getMethodName().equals("parseConfig") && inParse.getCount() > 0) {
                    inParse.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return super.toString();
        }
    }

    @Test
    public void newerStartCancelsOlderParse() throws Exception {
        player.playUrl = "b.mp4";
        SlowFile older = new SlowFile(PreloadAnimInfoTest.mp4(tmp.getRoot(), "a.mp4",
                "{\"width\":10,\"height\":10}").getPath());
        player.startPlayTask(older);
        // Kept because the next startPlayTask replaces parseThread.
        Thread olderThread = player.parseThread;
        // Waits until the older task is held inside parseConfig.
        assertTrue(older.inParse.await(5, TimeUnit.SECONDS));

        player.startPlayTask(file("b.mp4", "{\"width\":20,\"height\":30}"));
        player.parseThread.join(5000);
        // The older parse is released only after the newer one has finished, so it completes last.
        // Only the newer 20x30 result is still reported, which shows the older result was
        // discarded.
        older.release.countDown();
        olderThread.join(5000);

        assertEquals("[200001 20x30]", events.toString());
        assertEquals(20, player.configParser.animParser.width);
    }
}
