/*
 * Covers the small parts the players build on: PlayerUtils' type detection and anim-info bundles,
 * FileContainer's check of its path, PlayerRecord's fallback config, and how many children
 * TCEffectAnimView keeps at the end. It also checks that TCEffectPlayer, without a licence,
 * refuses every game call and every start. Files come from a fresh temp directory per call. The
 * view tests feed events straight into onPlayEvent, with no player behind them, so each case
 * checks the view's own handling.
 */
package com.tencent.tcmediax.tceffectplayer.player2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig.AnimType;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private static File file(String name, byte[] content) throws Exception {
        // Each call uses its own temp directory, so names never clash between calls.
        File f = new File(Files.createTempDirectory("h1").toFile(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void detectAnimTypeBySuffixThenContent() throws Exception {
        // The suffix check ignores case, and a query string after ".tcmp4" does not hide the
        // suffix.
        assertEquals(AnimType.MP4, PlayerUtils.detectAnimType("/sdcard/Gift.MP4"));
        assertEquals(AnimType.TCMP4, PlayerUtils.detectAnimType("https://cdn/x/gift.tcmp4?v=2"));
        // Null and empty paths both give AUTO rather than throwing.
        assertEquals(AnimType.AUTO, PlayerUtils.detectAnimType(null));
        assertEquals(AnimType.AUTO, PlayerUtils.detectAnimType(""));
        // The content is a 4-byte box size followed by the ISO "ftyp" box and "isom" brand. The
        // ".bin" suffix says nothing, so MP4 must come from the content, while plain text gives
        // AUTO.
        byte[] iso = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        assertEquals(AnimType.MP4, PlayerUtils.detectAnimType(file("gift.bin", iso).getPath()));
        assertEquals(AnimType.AUTO, PlayerUtils.detectAnimType(file("gift.txt", "hello world".getBytes()).getPath()));
    }

    @Test
    public void animInfoSurvivesAParcelledBundleIntoTheView() {
        MixItem text = new MixItem("name", "txt1", "Hi");
        TCEffectAnimInfo info = new TCEffectAnimInfo(1, 2500L, 720, 1280, 25,
                new TCEffectAnimInfo.MixInfo(Collections.singletonList(text), null));
        // Writing the bundle to a Parcel and reading it back gives the view an unmarshalled copy,
        // not the original objects.
        Parcel parcel = Parcel.obtain();
        PlayerUtils.AnimInfoBundles.toBundle(info).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle back = Bundle.CREATOR.createFromParcel(parcel);
        // Without the class loader, the bundle could not rebuild the TCEffectAnimInfo parcelable
        // when the view reads it.
        back.setClassLoader(TCEffectAnimInfo.class.getClassLoader());

        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        // The unparcelled bundle arrives as event 200004, from which the view takes its anim info.
        view.onPlayEvent(null, 200004, back);
        TCEffectAnimInfo got = view.getTCAnimInfo();
        assertEquals("1 2500 720 1280 25", got.type + " " + got.duration + " " + got.width + " " + got.height + " " + got.frameRate);
        MixItem item = got.mixInfo.textItems.get(0);
        assertEquals("name txt1 Hi", item.id + " " + item.tag + " " + item.text);
        // A null image list must come back as null, not as an empty list.
        assertEquals(null, got.mixInfo.imageItems);
    }

    @Test
    public void fileContainerRefusesMissingAndUnreadable() throws Exception {
        File dir = Files.createTempDirectory("h1").toFile();
        // A null path, a missing file and a directory must each throw FileNotFoundException.
        // Reaching the AssertionError means one was accepted.
        for (String path : new String[]{null, new File(dir, "missing.mp4").getPath(), dir.getPath()}) {
            try {
                new FileContainer(path);
                throw new AssertionError("accepted " + path);
            } catch (FileNotFoundException expected) {
            }
        }
        File ok = file("ok.mp4", new byte[]{1});
        // An accepted path is kept exactly as given.
        assertEquals(ok.getPath(), new FileContainer(ok.getPath()).path);
    }

    @Test
    public void recordConfigIsNeverNull() {
        PlayerRecord record = new PlayerRecord();
        // getConfig falls back to DEFAULT_CONFIG whenever config is null, both initially and after
        // being reset.
        assertSame(PlayerRecord.DEFAULT_CONFIG, record.getConfig());
        TCEffectConfig config = new TCEffectConfig();
        record.config = config;
        assertSame(config, record.getConfig());
        record.config = null;
        assertSame(PlayerRecord.DEFAULT_CONFIG, record.getConfig());
    }

    private static int childrenAfterEnd(TCEffectConfig config) {
        TCEffectAnimView view = new TCEffectAnimView(RuntimeEnvironment.getApplication());
        if (config != null) {
            view.setConfig(config);
        }
        // 200002 makes the view add a second child once the looper runs; 2006 then shows whether
        // that child stays.
        view.onPlayEvent(null, 200002, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getChildCount());
        view.onPlayEvent(null, 2006, null);
        return view.getChildCount();
    }

    @Test
    public void endKeepsTheLastFrameOnlyWhenTheConfigSaysSo() {
        TCEffectConfig keep = new TCEffectConfig();
        keep.setKeepLastFrame(true);
        // Only an explicit keepLastFrame keeps both children. A default config and no config each
        // leave one.
        assertEquals(2, childrenAfterEnd(keep));
        assertEquals(1, childrenAfterEnd(new TCEffectConfig()));
        assertEquals(1, childrenAfterEnd(null));
    }

    @Test
    public void licenceRefusesEveryFeature() throws Exception {
        TCEffectPlayer player = new TCEffectPlayer(RuntimeEnvironment.getApplication());
        assertFalse(player.setLightGameListener(param -> { }));
        assertFalse(player.startGame(new TCEffectParam()));
        assertFalse(player.stopGame());
        // The same -10009 comes back for both suffixes, so detection by type does not change the
        // refusal.
        assertEquals(-10009, player.startPlay(file("a.mp4", new byte[]{1}).getPath()));
        assertEquals(-10009, player.startPlay(file("a.tcmp4", new byte[]{1}).getPath()));
    }
}
