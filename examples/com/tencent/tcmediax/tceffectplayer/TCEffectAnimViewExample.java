/*
 * Runs as a plain program: main puts the first argument in a system property and starts JUnit on
 * this class, whose Robolectric runner then calls run inside a simulated Android. run hosts the
 * view in an Activity and sets its config, scale, loop count and listeners before preloading info
 * and starting playback. It then lets the main looper run so queued callbacks print, and ends by
 * stopping and destroying the view.
 */
package com.tencent.tcmediax.tceffectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An app's use of TCEffectAnimView: an Activity shows the view, configures it, listens and plays
 * the file given on the command line, printing what comes back. Without the maker's licence the
 * start is refused (-10009), and that refusal is what gets printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TCEffectAnimViewExample {

    public static void main(String[] a) {
        // Without an argument the property is set to an empty string rather than left unset, so
        // run reads a non-null path.
        System.setProperty("example.args", a.length > 0 ? a[0] : "");
        org.junit.runner.JUnitCore.main(TCEffectAnimViewExample.class.getName());
    }

    @Test
    public void run() {
        String path = System.getProperty("example.args");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TCEffectAnimView view = new TCEffectAnimView(activity);
        activity.setContentView(view);

        TCEffectConfig config = new TCEffectConfig();
        config.setEnableProgressCallback(true);
        // The same config object later goes to preloadTCAnimInfo, so preload and playback share
        // the progress setting.
        view.setConfig(config);
        view.setScaleType(TCEffectPlayerConstant.ScaleType.FIT_CENTER);
        view.setLoopCount(1);
        view.setPlayListener(new TCEffectAnimView.IAnimPlayListener() {
            public void onPlayStart() { System.out.println("onPlayStart"); }
            public void onPlayError(int errorCode) { System.out.println("onPlayError " + errorCode); }
            public void onPlayEvent(int event, Bundle param) { System.out.println("onPlayEvent " + event + " " + param); }
            public void onPlayEnd() { System.out.println("onPlayEnd"); }
        });
        view.setOnResourceClickListener(item -> System.out.println("clicked layer " + item.id));

        TCEffectAnimInfo info = TCEffectAnimView.preloadTCAnimInfo(path, config);
        // A null info prints as null instead of failing on its fields.
        System.out.println("preloadTCAnimInfo: " + (info == null ? null : info.width + "x" + info.height
                + ", " + info.duration + " ms, " + info.frameRate + " fps"));
        System.out.println("startPlay(" + path + ") = " + view.startPlay(path));
        // idleFor moves the simulated clock on five seconds and runs each main-looper task due in
        // that time, so listener calls posted there print before teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        view.stopPlay(true);
        view.onDestroy();
    }
}
