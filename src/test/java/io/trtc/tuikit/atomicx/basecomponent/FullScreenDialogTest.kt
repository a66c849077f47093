/*
 * Shows FullScreenDialog from a ComponentActivity and checks its window: the content lambda ran,
 * the animation style is set, the window dims behind it at 0.32 and uses light status bar icons. A
 * back key press then calls onDismissRequest.
 */
package io.trtc.tuikit.atomicx.basecomponent

import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullScreenDialogTest {
    @Test
    fun showsDimmedAnimatedDialogAndDismissesOnBack() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var contentRan = false
        var dismissed = false
        activity.setContent {
            FullScreenDialog(onDismissRequest = { dismissed = true }) { contentRan = true }
        }
        // Ten 50 ms steps, 500 ms in all, let composition run and the dialog appear.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

        val dialog = ShadowDialog.getLatestDialog()
        val attributes = dialog.window!!.attributes
        assertTrue(contentRan)
        assertEquals(R.style.BaseComponent_FullScreenDialog_Animation, attributes.windowAnimations)
        // The dim flag must be set for the dimAmount checked below to take effect.
        assertTrue(attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
        assertEquals(0.32f, attributes.dimAmount, 0.001f)
        assertTrue(WindowCompat.getInsetsController(dialog.window!!, dialog.window!!.decorView).isAppearanceLightStatusBars)

        // A full back press needs both the down and the up event, and idling afterwards runs the
        // dismiss callback.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dismissed)
    }
}
