/*
 * Shows content in a Compose Dialog whose platform window gets a custom animation style, a 0.32
 * dim behind it and the dialog system bar appearance. The window is reached through the dialog
 * view's parent, and the dim is written to its attributes in a SideEffect after each composition;
 * if no window is found, only the content is shown.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import android.view.WindowManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.utils.SetDialogSystemBarAppearance

/**
 * Full screen dialog that owns its background dimming.
 *
 * The dialog window animation style is applied by this component; the window dim amount is
 * animated internally.
 */
@Composable
fun FullScreenDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false
    ),
    content: @Composable () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        // The safe cast yields null when the parent is not a DialogWindowProvider, and every
        // window step below is then skipped.
        val dialogWindowProvider = LocalView.current.parent as? DialogWindowProvider
        val window = dialogWindowProvider?.window

        window?.setWindowAnimations(R.style.BaseComponent_FullScreenDialog_Animation)

        val targetDimAmount = 0.32f
        val animatedDimAmount = animateFloatAsState(
            targetValue = targetDimAmount,
            animationSpec = tween(
                durationMillis = 220,
                easing = FastOutSlowInEasing
            ),
            label = "dialog_window_dim"
        )

        val applyWindowBackground = remember(window, animatedDimAmount) {
            {
                window?.let { targetWindow ->
                    val currentDim = targetWindow.attributes.dimAmount
                    // Skips reassigning attributes when the dim already matches, so recompositions
                    // do not push identical window parameters.
                    if (currentDim != animatedDimAmount.value) {
                        // The dim amount has no effect unless this flag is set.
                        targetWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        // Reassigning attributes is what applies the changed parameters to the
                        // window.
                        targetWindow.attributes = targetWindow.attributes.apply {
                            dimAmount = animatedDimAmount.value
                        }
                    }
                }
                // Gives the lambda the () -> Unit type that SideEffect expects.
                Unit
            }
        }
        SideEffect(applyWindowBackground)

        SetDialogSystemBarAppearance()

        content()
    }
}
