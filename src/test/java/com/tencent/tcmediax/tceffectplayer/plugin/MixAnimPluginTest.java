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
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;
import com.tencent.tcmediax.tceffectplayer.mix.MixContext;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.TEPGPlayerImpl;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MixAnimPluginTest {

    private static boolean tap(IAlphaAnimPlugin plugin, float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean down = plugin.onDispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        return plugin.onDispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0)) && down;
    }

    /** MP4: a 200x200 animation shown in a 400x400 view, an "img" layer at 100,100 sized 50x50. */
    @Test
    public void tapOnAnMp4LayerReachesTheClickListener() throws Exception {
        CombinedEffectPlayer player = new CombinedEffectPlayer(RuntimeEnvironment.getApplication());
        AnimJsonParser anim = new AnimJsonParser();
        anim.width = 200;
        anim.height = 200;
        anim.layers.add(new LayerInfo(new JSONObject("{key:k1,type:img,value:v1,frame:[100,100,50,50]}")));
        player.configParser.animParser = anim;
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        player.setAnimView(view);
        view.onPlayEvent(player, 200002, null);
        Bundle size = new Bundle();
        size.putInt("EVT_PARAM1", 200);
        size.putInt("EVT_PARAM2", 200);
        view.onPlayEvent(player, 200003, size);
        shadowOf(Looper.getMainLooper()).idle();
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 400, 400);

        IAlphaAnimPlugin plugin = player.getPluginManager().plugin;
        List<MixItem> clicked = new ArrayList<>();
        plugin.setMixOnResourceClickListener(clicked::add);
        assertFalse(tap(plugin, 50, 50));
        assertTrue(tap(plugin, 250, 250));
        assertEquals(1, clicked.size());
        assertEquals("k1", clicked.get(0).id);
        assertEquals("v1", clicked.get(0).tag);
        view.setRenderRotation(90); // turned clockwise, the layer shows at view x 100..200, y 200..300
        assertFalse(tap(plugin, 250, 250));
        assertTrue(tap(plugin, 150, 250));
    }

    /** TCMP4: the fetched text goes into the file and the MixInfo reports it. */
    @Test
    public void reloadPutsFetchedContentIntoTheTcmp4File() throws Exception {
        File f = File.createTempFile("anim", ".tcmp4");
        f.deleteOnExit();
        Files.write(f.toPath(), "size 100 100\nframeRate 10\nframes 10\ntext 0 0 50 50 Hi\nimage 50 50 100 100\n"
                .getBytes());
        PAGFile file = PAGFile.Load(f.getPath());
        TEPGPlayerImpl player = new TEPGPlayerImpl(RuntimeEnvironment.getApplication());
        IAlphaAnimPlugin plugin = player.getPluginManager().plugin;
        plugin.setMixFetchResourceHandler(new IFetchResource() {
            public Bitmap fetchImage(MixItem item) { return null; }
            public String fetchText(MixItem item) { return "Yo" + item.text; }
        });
        player.getPluginManager().bindContext(new MixContext(file));
        plugin.requestReloadResource();
        assertEquals("YoHi", file.getTextData(0).text);
        TCEffectAnimInfo.MixInfo info = plugin.getMixInfo();
        assertEquals("YoHi", info.textItems.get(0).text);
        assertEquals(TCEffectPlayerConstant.TAG_TPEG, info.imageItems.get(0).tag);
        plugin.onDestroy();
        assertEquals(null, plugin.getMixInfo());
    }
}
