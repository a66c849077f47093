/*
 * Measures VideoTextureView with a 720x1280 video under an AT_MOST 1080 spec for several scale
 * types and rotations.
 */
package com.tencent.tcmediax.tceffectplayer.player2;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant.ScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTextureViewTest {

    /** A 720x1280 video in a 1080x1080 parent, as the view's FrameLayout measures it. */
    private static String measure(ScaleType type, int rotation) {
        VideoTextureView view = new VideoTextureView(RuntimeEnvironment.getApplication(), null);
        view.videoSize.width = 720;
        view.videoSize.height = 1280;
        view.setScaleType(type);
        view.setVideoRotation(rotation);
        int spec = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresByScaleTypeAndRotation() {
        // Fit scales by 1080/1280, and 720 × 0.84375 = 607.5 rounds to 608. Crop scales by
        // 1080/720 = 1.5 to 1080x1920. FIT_XY fills the bounds. A 90-degree rotation swaps the
        // sides, giving 1080x608.
        assertEquals("608x1080", measure(ScaleType.FIT_CENTER, 0));
        assertEquals("1080x1920", measure(ScaleType.CENTER_CROP, 0));
        assertEquals("1080x1080", measure(ScaleType.FIT_XY, 0));
        assertEquals("1080x608", measure(ScaleType.FIT_CENTER, 90));
    }
}
