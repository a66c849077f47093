/*
 * Tests MixRender and its SplitMixRender and FullMixRender subclasses under Robolectric. These
 * tests cover several behaviours: a render starts its own looper thread and reports an input
 * Surface, counts frames into progress, fetches mix-layer resources through the player's handler,
 * picks the colour and alpha sample areas, and fits a viewport to the animation's aspect. frame
 * makes the render's private inputTexture signal a new frame the way decoder output would, and
 * drain waits until the render thread has run everything posted before it. Renders created
 * directly are built with an output SurfaceTexture and a listener; player-created ones come from
 * setAvailableSurfaceTexture. Each test releases its render and textures at the end.
 */
package com.tencent.tcmediax.tceffectplayer.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.McVodPlayer;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MixRenderTest {

    /** A decoded frame arrives. */
    private static void frame(MixRender render) throws Exception {
        // postEventFromNative is a private static SurfaceTexture method. Calling it with a weak
        // reference to inputTexture drives that texture's frame-available path.
        Method frame = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        frame.setAccessible(true);
        Field field = MixRender.class.getDeclaredField("inputTexture");
        field.setAccessible(true);
        frame.invoke(null, new WeakReference<>(field.get(render)));
    }

    /** Waits for what is posted to the render thread. */
    private static void drain(MixRender render) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs tasks in order, so the latch counts down only after every earlier task.
        // The 5 s bound turns a stuck render thread into a failure.
        render.handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void reportsItsSurfaceThenReleaseEndsTheThread() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        final Surface[] reported = new Surface[1];
        SurfaceTexture output = new SurfaceTexture(0);
        // The listener is called with the input Surface once the render thread is set up, and the
        // latch lets the test wait for that.
        MixRender render = new SplitMixRender(output, 720, 1280, surface -> {
            reported[0] = surface;
            ready.countDown();
        });
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        assertNotNull(reported[0]);
        assertTrue(reported[0].isValid());
        assertSame(reported[0], render.getSurface());
        // A texture name of 0 is never produced by GL, so a non-zero id shows the input texture
        // was created.
        assertTrue(render.getTextureId() != 0);

        // Taken before release so the test can check afterwards that the render thread ended.
        Thread thread = render.handler.getLooper().getThread();
        render.release();
        thread.join(5000);
        assertFalse(thread.isAlive());
        output.release();
    }

    @Test
    public void eachFrameIsDrawnAndALoopCountsAgain() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        final BlockingQueue<Float> progress = new LinkedBlockingQueue<>();
        SurfaceTexture output = new SurfaceTexture(0);
        MixRender render = new FullMixRender(output, 720, 1280, new MixRender.MixRenderListener() {
            @Override
            public void onRenderReady(Surface surface) {
                ready.countDown();
            }

            @Override
            public void onProgress(float videoProgress) {
                progress.add(videoProgress);
            }

            @Override
            public void onRenderError(String errorMsg) {
                // An error is queued as -1, so it fails the equality checks below instead of
                // making them wait for a timeout.
                progress.add(-1f);
            }
        });
        AnimJsonParser config = new AnimJsonParser();
        // With 4 frames each frame adds 1/4, so the first two frames report 0.25 and then 0.5.
        config.frameCount = 4;
        render.setAnimParser(config);
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        frame(render);
        frame(render);
        assertEquals(0.25f, progress.poll(5, TimeUnit.SECONDS), 0);
        assertEquals(0.5f, progress.poll(5, TimeUnit.SECONDS), 0);
        // A new loop resets the count, so the next frame reports 0.25 again.
        render.onLoopStart();
        frame(render);
        assertEquals(0.25f, progress.poll(5, TimeUnit.SECONDS), 0);
        render.release();
        output.release();
    }

    @Test
    public void mixLayersAreFetchedOnceThenAgainOnUpdateAndALaterKeyReplacesAnEarlier() throws Exception {
        final BlockingQueue<String> fetched = new LinkedBlockingQueue<>();
        CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        // Records each fetch, and answers with a 30x40 bitmap or the text "Hi".
        player.setMixFetchResourceHandler(new IFetchResource() {
            @Override public Bitmap fetchImage(MixItem item) {
                fetched.add("img " + item.id);
                return Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            }
            @Override public String fetchText(MixItem item) { fetched.add("txt " + item.text); return "Hi"; }
        });
        AnimJsonParser config = new AnimJsonParser();
        // The two img entries share key k1, so only the later one at 10,20 sized 30x40 is kept. k2
        // is a text layer with text t.
        config.parse(new JSONObject("{width:200,height:200,src:[{key:k1,type:img,frame:[0,0,5,5]},"
                + "{key:k1,type:img,frame:[10,20,30,40]},"
                + "{key:k2,type:txt,text:t,frame:[50,60,70,80]}]}"));
        SurfaceTexture output = new SurfaceTexture(0);
        // This creates player.mixRender with the player's fetch handler.
        player.setAvailableSurfaceTexture(output, 720, 1280);
        MixRender render = player.mixRender;
        render.setAnimParser(config);
        // The parser is applied on the render thread before any frame arrives.
        drain(render);
        frame(render);
        // Two frames still cause only one fetch of each layer, the first "img k1" and "txt t" pair
        // in the list below.
        frame(render);
        // Makes the next frame fetch both layers again, giving the second pair.
        player.requestUpdateResource();
        frame(render);
        // Lets the fetch triggered by the last frame finish before the list and the layers are
        // read.
        drain(render);

        assertEquals(List.of("img k1", "txt t", "img k1", "txt t"), Arrays.asList(fetched.toArray()));
        Field field = MixRender.class.getDeclaredField("layerTextures");
        field.setAccessible(true);
        List<?> layers = (List<?>) field.get(render); // {texture, x, y, w, h}
        assertEquals(2, layers.size());
        // The first layer keeps the position of the later k1 entry, not 0,0,5,5.
        assertArrayEquals(new int[]{10, 20, 30, 40}, Arrays.copyOfRange((int[]) layers.get(0), 1, 5));
        // The text layer was also given a positive texture name.
        assertTrue(((int[]) layers.get(1))[0] > 0);
        render.release();
        output.release();
    }

    @Test
    public void playerPicksSplitOnlyForAHorizontalSplitConfig() {
        CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        AnimJsonParser config = new AnimJsonParser();
        // A horizontal split config with hasSplit set makes the player build a SplitMixRender.
        config.hasSplit = true;
        config.videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL;
        player.lastVideoConfig = config;
        SurfaceTexture first = new SurfaceTexture(0);
        player.setAvailableSurfaceTexture(first, 720, 1280);
        assertEquals(SplitMixRender.class, player.mixRender.getClass());

        // The same config object is changed, and the next surface gets a FullMixRender. This shows
        // the choice is made again on each setAvailableSurfaceTexture from lastVideoConfig.
        config.hasSplit = false;
        SurfaceTexture second = new SurfaceTexture(0);
        player.setAvailableSurfaceTexture(second, 720, 1280);
        assertTrue(player.mixRender instanceof FullMixRender);
        player.mixRender.release();
    }

    @Test
    public void reverseSplitIsDrawnByItsAreasOnBothPathsAndAFileWithoutSplitWhole() throws Exception {
        AnimJsonParser reverse = new AnimJsonParser();
        // rgbFrame starts at x 308, right of alphaFrame at x 0, in a 608-wide video, and the parse
        // marks this as the reverse split mode.
        reverse.parse(new JSONObject("{width:300,height:400,videoWidth:608,videoHeight:400,"
                + "rgbFrame:[308,0,300,400],alphaFrame:[0,0,300,400]}"));
        assertEquals(TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL_REVERSE, reverse.videoMode);
        AnimJsonParser plain = new AnimJsonParser();
        // plain has no video size, so it is treated as having no split.
        plain.parse(new JSONObject("{width:300,height:400,rgbFrame:[0,0,300,400],alphaFrame:[0,0,300,400]}"));
        CombinedEffectPlayer combined = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        combined.lastVideoConfig = reverse;
        combined.setAvailableSurfaceTexture(new SurfaceTexture(0), 720, 1280);
        McVodPlayer codec = new McVodPlayer(RuntimeEnvironment.getApplication());
        codec.videoInfo = reverse;
        codec.setAvailableSurfaceTexture(new SurfaceTexture(0), 720, 1280);
        // The same checks run on the player's mixRender and on McVodPlayer's renderPipeline.
        for (MixRender render : new MixRender[]{combined.mixRender, codec.renderPipeline}) {
            render.setAnimParser(reverse);
            // For the reverse split both areas come straight from the config, for example colour
            // 308,0,300,400.
            assertArrayEquals(reverse.rgbFrame, render.colorArea(608, 400));
            assertArrayEquals(reverse.alphaFrame, render.alphaArea(608, 400));
            render.setAnimParser(plain);
            // Without a split both colour and alpha sample the whole 320x400 frame, not the
            // 300x400 config frames.
            assertArrayEquals(new int[]{0, 0, 320, 400}, render.colorArea(320, 400));
            assertArrayEquals(new int[]{0, 0, 320, 400}, render.alphaArea(320, 400));
            render.release();
        }
    }

    @Test
    public void splitSamplesTheConfigAreasElseTheHalves() throws Exception {
        SurfaceTexture output = new SurfaceTexture(0);
        MixRender render = new SplitMixRender(output, 720, 1280, surface -> { });
        // Without config frames the split takes halves of the frame: 1000x800 gives colour at x
        // 0..500 and alpha at x 500..1000.
        assertArrayEquals(new int[]{0, 0, 500, 800}, render.colorArea(1000, 800));
        assertArrayEquals(new int[]{500, 0, 500, 800}, render.alphaArea(1000, 800));
        AnimJsonParser config = new AnimJsonParser();
        config.rgbFrame = new int[]{0, 0, 360, 640};
        config.alphaFrame = new int[]{368, 0, 180, 320};
        render.setAnimParser(config);
        // With config frames those exact areas are used, whatever the 544x640 frame size.
        assertArrayEquals(config.rgbFrame, render.colorArea(544, 640));
        assertArrayEquals(config.alphaFrame, render.alphaArea(544, 640));
        render.release();
        output.release();
    }

    /**
     * fitViewport takes view width and height, then animation width and height, and returns x, y,
     * width, height. For the 16:9 case the height is 1080*1080/1920 = 607.5, cut to 607, and y is
     * (1920-607)/2 = 656.5, cut to 656.
     */
    @Test
    public void viewportKeepsTheAnimationAspectCentred() {
        // A 1:2 animation in a square view: full height, centred horizontally.
        assertArrayEquals(new int[]{250, 0, 500, 1000}, MixRender.fitViewport(1000, 1000, 360, 720));
        // A 16:9 video in a portrait view: full width, centred vertically.
        assertArrayEquals(new int[]{0, 656, 1080, 607}, MixRender.fitViewport(1080, 1920, 1920, 1080));
    }
}
