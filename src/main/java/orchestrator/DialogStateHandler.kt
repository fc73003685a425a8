/*
 * Applies back-button state updates to the dialog activity: idle dismisses it, loading and done
 * are recorded on the activity, and progress resizes the dialog window. Resizing runs on the main
 * dispatcher and anchors the window to the bottom-start corner. Only the first change after the
 * activity's active flag is set is animated.
 */
package orchestrator

import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import app.state.BackButtonState
import app.state.DoneState
import app.state.IdleState
import app.state.LoadingState
import app.state.ProgressState
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DialogStateHandler(
    private val activity: TRDialogActivity,
    private val dialog: Dialog
) : (BackButtonState) -> Unit {
    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is IdleState -> activity.dismissAndFinish()

            LoadingState.INSTANCE -> activity.backButtonState = LoadingState.INSTANCE
            DoneState.INSTANCE -> activity.backButtonState = DoneState.INSTANCE
            is ProgressState -> {
                CoroutineScope(Dispatchers.Main).launch {
                    // Progress is a dp value converted to pixels; the !! throws if the conversion
                    // returns null.
                    val targetHeight = TRDialogActivity.dpToPx(webViewState.progress)!!
                    activity.lastHeight = targetHeight
                    val params = dialog.window?.attributes?.apply {
                        gravity = Gravity.START or Gravity.BOTTOM
                    }
                    // Window attribute edits take effect only when the attributes are set back on
                    // the window.
                    dialog.window?.attributes = params

                    // While the flag is set the height change is animated; it is cleared after the first animation.
                    if (activity.active) {
                        activity.active = false

                        // Animates from the current height, or 0 when there are no attributes,
                        // e.g. 0 to 600 px over 20 ms, and reassigns the attributes on every
                        // frame.
                        ValueAnimator.ofInt(params?.height ?: 0, targetHeight).apply {
                            duration = 20
                            addUpdateListener { animator ->
                                params?.height = animator.animatedValue as Int
                                dialog.window?.attributes = params
                            }

                            if (params != null && params.height == targetHeight) {
                                params.windowAnimations = R.style.QuickQuestionsAnimation
                            }

                            start()
                        }
                    } else {
                        params?.height = targetHeight
                        dialog.window?.attributes = params
                    }
                }
            }
        }
    }
}
