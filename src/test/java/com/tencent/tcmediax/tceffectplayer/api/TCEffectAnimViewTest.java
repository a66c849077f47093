package com.tencent.tcmediax.tceffectplayer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.McVodPlayer;
import com.tencent.tcmediax.tceffectplayer.player.TEPGPlayerImpl;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.player2.VideoTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TCEffectAnimViewTest {

    private static TCEffectConfig config(TCEffectConfig.AnimType type, TCEffectConfig.CodecType codec) {
        TCEffectConfig config = new TCEffectConfig();
        config.setAnimType(type);
        config.setCodecType(codec);
        return config;
    }

    @Test
    public void factoryPicksThePlayerByTypeAndCodec() {
        android.content.Context c = RuntimeEnvironment.getApplication();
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
        assertEquals(-10009, player.startPlay("/a/b.mp4"));
        EffectPlayer first = player.getPluginManager().player;
        assertTrue(first instanceof McVodPlayer);
        player.startPlay("/a/c.mp4");
        assertSame(first, player.getPluginManager().player);

        TCEffectConfig other = config(TCEffectConfig.AnimType.MP4, TCEffectConfig.CodecType.DEFAULT);
        player.setConfig(other);
        player.startPlay("/a/c.mp4");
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
        view.onPlayEvent(null, 2005, new Bundle());
        config.setEnableProgressCallback(true);
        view.onPlayEvent(null, 2005, new Bundle());
        view.onPlayEvent(null, 2003, null);
        view.onPlayEvent(null, 200002, null);
        shadowOf(Looper.getMainLooper()).idle();
        VideoTextureView texture = (VideoTextureView) view.getChildAt(1);
        Bundle size = new Bundle();
        size.putInt("EVT_PARAM1", 360);
        size.putInt("EVT_PARAM2", 640);
        view.onPlayEvent(null, 200003, size);
        TCEffectAnimInfo info = new TCEffectAnimInfo(1, 2000, 360, 640, 25, null);
        view.onPlayEvent(null, 200004, PlayerUtils.AnimInfoBundles.toBundle(info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, texture.videoSize.height);
        assertEquals(25, view.getTCAnimInfo().frameRate);
        view.onPlayEvent(null, -10006, PlayerUtils.EventBundles.ofMessage("bad file"));
        view.onPlayEvent(null, 2006, null);
        assertEquals(1, view.getChildCount());
        assertEquals(List.of("event 2005", "event 2003", "start", "event 200002", "event 200003",
                "event 200004", "event -10006", "error -10006", "event 2006", "end"), heard);
        view.stopPlay(true);
        assertNull(view.getTCAnimInfo());
    }
}
