/*
 * main runs the class through JUnit under Robolectric. show sets the dialog as the activity's
 * content and idles the main looper so composition and the dialog's creation happen, and only then
 * reads the newest dialog's window.
 */
package io.trtc.tuikit.atomicx

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shows a FullScreenDialog in a ComponentActivity on Robolectric and prints its window's flags, dim and animation style. */
@RunWith(RobolectricTestRunner::class)
class FullScreenDialogExample {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { FullScreenDialog(onDismissRequest = { println("dismissed") }) { println("content composed") } }
        // Ten idles of 50 ms each advance 500 ms of simulated time.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // If no dialog was shown, getLatestDialog gives null and the run fails here.
        val window = ShadowDialog.getLatestDialog().window!!
        println("flags: 0x" + Integer.toHexString(window.attributes.flags))
        println("dimAmount: " + window.attributes.dimAmount)
        // getResourceName throws when the window has no animation style resource set.
        println("windowAnimations: " + activity.resources.getResourceName(window.attributes.windowAnimations))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = JUnitCore.main(FullScreenDialogExample::class.java.name)
    }
}
