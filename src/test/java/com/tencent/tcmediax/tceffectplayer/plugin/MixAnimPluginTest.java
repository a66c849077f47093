/*
 * Checks that tapping a mixed-resource layer of an effect animation reaches the click listener
 * registered on the player's plugin, once for an MP4 whose layers come from a parsed JSON config
 * and once for a TCMP4 file loaded through PAGFile. Each test builds a player, attaches a
 * TCEffectAnimView, gives it the animation size, then calls show so the view is laid out at
 * 400x400. tap then sends down and up events at view coordinates and reports whether the plugin
 * consumed both. The tests also check that rotating the view moves the hit area and that stopping
 * playback disables hits.
 */
package com.tencent.tcmediax.tceffectplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.tencent.libtcpag.PAGFile;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.TEPGPlayerImpl;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MixAnimPluginTest {

    /**
     * Sends a down and an up event at the same point and time, and is true only when the plugin
     * consumed both.
     */
    private static boolean tap(IAlphaAnimPlugin plugin, float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean down = plugin.onDispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up call sits on the left of && so it always runs, and the plugin sees both events
        // even when the down was not consumed.
        return plugin.onDispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0)) && down;
    }

    /** Runs posted tasks, then lays out at 400x400. */
    private static void show(TCEffectAnimView view) {
        // Posted tasks run first, including any queued by onPlayEvent, so the measure below sees
        // the size they set.
        shadowOf(Looper.getMainLooper()).idle();
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 400, 400);
    }

    /** MP4: a 200x200 animation shown in a 400x400 view, an "img" layer at 100,100 sized 50x50. */
    @Test
    public void tapOnAnMp4LayerReachesTheClickListener() throws Exception {
        CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        AnimJsonParser anim = new AnimJsonParser();
        // Both entries use key k1. The first would cover view 0..100 after the 2x scale, so the
        // miss at 50,50 below shows it was dropped.
        anim.parse(new JSONObject("{width:200,height:200,src:[{key:k1,type:img,value:v0,frame:[0,0,50,50]},"
                + "{key:k1,type:img,value:v1,frame:[100,100,50,50]}]}")); // the later k1 replaces the earlier
        player.configParser.animParser = anim;
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        player.setAnimView(view);
        view.onPlayEvent(player, 200002, null);
        Bundle size = new Bundle();
        size.putInt("EVT_PARAM1", 200);
        size.putInt("EVT_PARAM2", 200);
        // This event carries the animation size in EVT_PARAM1 and EVT_PARAM2, here 200 by 200.
        view.onPlayEvent(player, 200003, size);
        show(view);

        IAlphaAnimPlugin plugin = player.getPluginManager().plugin;
        List<MixItem> clicked = new ArrayList<>();
        plugin.setMixOnResourceClickListener(clicked::add);
        // The 200x200 animation fills the 400x400 view at twice its size. The layer at 100,100
        // sized 50x50 therefore covers view 200..300 on both axes, so 50,50 misses and 250,250
        // hits.
        assertFalse(tap(plugin, 50, 50));
        assertTrue(tap(plugin, 250, 250));
        // Exactly one click is recorded, and it carries the layer key as id and its value as tag.
        assertEquals(Arrays.asList(1, "k1", "v1"), Arrays.asList(clicked.size(), clicked.get(0).id, clicked.get(0).tag));
        view.setRenderRotation(90); // turned clockwise, the layer shows at view x 100..200, y 200..300
        // After the rotation the old hit point lies outside the layer.
        assertFalse(tap(plugin, 250, 250));
        assertTrue(tap(plugin, 150, 250));
    }

    /** TCMP4: a 200x100 file, shown at y 100..300 of a 400x400 view; a text layer at 100,50, 50x50. */
    @Test
    public void tapOnATcmp4LayerReachesTheClickListener() throws Exception {
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        TEPGPlayerImpl player = new TEPGPlayerImpl(view.getContext());
        player.playUrl = view.getContext().getCacheDir() + "/a.tcmp4";
        // The text line gives the layer's left, top, right and bottom as 100, 50, 150, 100, which
        // is a 50x50 box.
        Files.write(Paths.get(player.playUrl), "size 200 100\nframeRate 1\nframes 1\ntext 100 50 150 100 Hi\n".getBytes());
        player.setAnimView(view);
        List<MixItem> clicked = new ArrayList<>();
        player.setMixOnResourceClickListener(clicked::add);
        // The fetched text "Yo" replaces the file's "Hi", and the click assertion below expects
        // it.
        player.setMixFetchResourceHandler(new IFetchResource() {
            public Bitmap fetchImage(MixItem item) { return null; }
            public String fetchText(MixItem item) { return "Yo"; }
        });
        TEPGPlayerImpl.preparePlay(player, PAGFile.Load(player.playUrl));
        show(view);

        IAlphaAnimPlugin plugin = player.getPluginManager().plugin;
        // The 200x100 file is scaled by 2 to 400x200 and centred at view y 100..300. The layer
        // maps to x 200..300 and y 200..300, so 250,150 falls above it and 250,250 falls inside.
        assertFalse(tap(plugin, 250, 150));
        assertTrue(tap(plugin, 250, 250));
        MixItem item = clicked.get(0);
        assertEquals(Arrays.asList(1, "0", TCEffectPlayerConstant.TAG_TPEG, "Yo"),
                Arrays.asList(clicked.size(), item.id, item.tag, item.text));
        // Once playback has stopped, the same point that hit before no longer reaches the
        // listener.
        player.stopPlay(false);
        assertFalse(tap(plugin, 250, 250));
    }
}
