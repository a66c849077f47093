/*
 * Drives the light game sender through TCEffectAnimView by feeding play events straight to
 * onPlayEvent and collecting whatever reaches the registered listener in received. The listener
 * can be made to block on a latch, which the one-at-a-time test uses to keep an effect busy. Each
 * play mode is matched with the event that sends its effect, and progress events test how long
 * before the end an effect fires. The last test checks EffectSenderGate on its own.
 */
package com.tencent.tcmediax.tceffectplayer.lightgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Behind the licence check: the light game is set up on the gate directly. */
@RunWith(RobolectricTestRunner.class)
public class EffectSenderTest {

    private final BlockingQueue<TCEffectParam> received = new LinkedBlockingQueue<>();
    /**
     * A zero-count latch does not block; one test swaps in a count-one latch to hold the listener,
     * and volatile makes the new latch visible to whichever thread runs the listener.
     */
    private volatile CountDownLatch block = new CountDownLatch(0);
    private TCEffectAnimView view;

    @Before
    public void setUp() {
        // With no processor the gate is unavailable; installing a LightGameProcessor is what lets
        // the listener be registered.
        EffectSenderGate.processor = null;
        assertFalse(EffectSenderGate.isAvailable());
        EffectSenderGate.processor = new LightGameProcessor();
        assertTrue(EffectSenderGate.setLightGameListener(param -> {
            received.add(param);
            try {
                block.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        TCEffectConfig config = new TCEffectConfig();
        config.setEnableProgressCallback(true);
        view.setConfig(config);
    }

    @After
    public void tearDown() {
        // onDestroy stops the view's sender so that no effect carries into the next test.
        view.onDestroy();
    }

    private static TCEffectParam effect(int playMode, int advanceMs) {
        TCEffectParam param = new TCEffectParam();
        param.playMode = playMode;
        param.advancedPlaybackTimeBeforePlayEnd = advanceMs;
        return param;
    }

    private void progress(int durationMs, int progressMs) {
        Bundle bundle = new Bundle();
        bundle.putInt("EVT_PLAY_DURATION_MS", durationMs);
        bundle.putInt("EVT_PLAY_PROGRESS_MS", progressMs);
        view.onPlayEvent(null, 2005, bundle);
    }

    private void event(int event) {
        // A 2005 event is sent as full progress, 10000 of 10000 ms; every other event goes out
        // with an empty bundle.
        if (event == 2005) {
            progress(10000, 10000);
        } else {
            view.onPlayEvent(null, event, new Bundle());
        }
    }

    private TCEffectParam next(long ms) throws InterruptedException {
        return received.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void eachPlayModeFiresOnItsOwnEventOnly() throws Exception {
        // Pairs each play mode with the event expected to send its effect: mode 0 on 2006, mode 1
        // on 2005, mode 2 on 2003.
        int[][] modeAndEvent = {{0, 2006}, {1, 2005}, {2, 2003}};
        for (int[] me : modeAndEvent) {
            TCEffectParam param = effect(me[0], 0);
            view.startPlay("/none/gift.mp4", Arrays.asList(param));
            for (int other : new int[]{2003, 2005, 2006}) {
                if (other != me[1]) {
                    event(other);
                }
            }
            // The other two events must send nothing within 300 ms; the mode's own event then
            // delivers the same param instance.
            assertNull("mode " + me[0], next(300));
            event(me[1]);
            assertSame("mode " + me[0], param, next(2000));
        }
    }

    @Test
    public void nearEndTriggerAdvancesOnLongVideosOnly() throws Exception {
        view.startPlay("/none/gift.mp4", Arrays.asList(effect(1, 3000), effect(1, 3000)));
        // At 6900 of 10000 ms, 3100 ms remain, more than the 3000 ms advance, so nothing is sent;
        // a zero duration also sends nothing.
        progress(10000, 6900);
        progress(0, 5);
        assertNull(next(300));
        // At 7000 ms exactly 3000 ms remain, and the first effect is sent.
        progress(10000, 7000);
        assertEquals(3000, next(2000).advancedPlaybackTimeBeforePlayEnd);
        // For a 1000 ms video the 3000 ms advance is not applied: 980 sends nothing, and only 990
        // sends the second effect.
        progress(1000, 980);
        assertNull(next(300));
        progress(1000, 990);
        assertEquals(3000, next(2000).advancedPlaybackTimeBeforePlayEnd);
    }

    @Test
    public void oneEffectAtATimeThenStopPlayStopsIt() throws Exception {
        block = new CountDownLatch(1);
        TCEffectParam first = effect(2, 0);
        TCEffectParam second = effect(2, 0);
        // The first effect reaches the listener right after startPlay, with no event, and the
        // listener then blocks on the latch.
        view.startPlay("", Arrays.asList(first, second));
        assertSame(first, next(2000));
        // This 2003 arrives while the first effect is still held, and once the latch is released
        // nothing follows within 300 ms; only the next 2003 sends the second effect.
        event(2003);
        block.countDown();
        assertNull(next(300));
        event(2003);
        assertSame(second, next(2000));

        // Stopping sends a separate param with play mode 0 that is neither of the queued ones.
        view.stopPlay(true);
        TCEffectParam stop = next(2000);
        assertEquals(0, stop.playMode);
        assertTrue(stop != first && stop != second);
    }

    @Test
    public void gateCarriesParamsOnlyToARegisteredListener() {
        TCEffectParam param = effect(2, 0);
        // With a listener registered, the gate hands the param over at once, so a plain poll finds
        // it.
        assertTrue(EffectSenderGate.sendParam(param));
        assertSame(param, received.poll());
        EffectSenderGate.processor = new LightGameProcessor();
        assertTrue(EffectSenderGate.isAvailable());
        // A fresh processor is available but has no listener, so sending fails.
        assertFalse(EffectSenderGate.sendParam(param));
        EffectSenderGate.processor = null;
        assertFalse(EffectSenderGate.isAvailable());
        // Without a processor, both registering and sending fail.
        assertFalse(EffectSenderGate.setLightGameListener(p -> { }));
        assertFalse(EffectSenderGate.sendParam(param));
    }
}
