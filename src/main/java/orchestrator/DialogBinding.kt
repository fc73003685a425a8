/*
 * Is the (BackButtonState) -> Unit callback that receives the content web view's states; it writes
 * the shared fields backButtonState, savedHeight and active of its DialogNonActivity controller
 * and changes the window of the given Dialog. Only the progress case touches the window, inside a
 * coroutine on the main dispatcher, so the new height lands after invoke returns. The active flag
 * is the hand-off between the two: the controller can set it, and the next progress state consumes
 * it by animating instead of jumping.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Maps back-button states onto the dialog: idle closes it, loading and done are recorded, and
 * progress resizes the window.
 */
internal class DialogBinding(
    private val controller: DialogNonActivity,
    private val dialog: Dialog,
) : (BackButtonState) -> Unit {

    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is IdleState -> {
                // Idle is matched by type, so any IdleState instance closes the dialog through the
                // controller.
                controller.cancelAndHide()
            }

            // Loading and Done are matched by equality with their shared INSTANCE, so only those
            // singletons reach these branches; the window is left as it is.
            LoadingState.INSTANCE -> {
                controller.backButtonState = LoadingState.INSTANCE
            }

            DoneState.INSTANCE -> {
                controller.backButtonState = DoneState.INSTANCE
            }

            is ProgressState -> {
                // Runs on the main dispatcher because window attributes must be changed on the UI
                // thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // The progress value is converted with dpToPx and kept in savedHeight.
                    val contentHeight = controller.dpToPx(webViewState.progress)!!
                    // savedHeight holds the latest target height in pixels, written before any
                    // window change.
                    controller.savedHeight = contentHeight

                    val win = dialog.window
                    val wlp = win?.attributes
                    // Anchors the dialog to the bottom-start corner before any height change.
                    wlp?.gravity = Gravity.BOTTOM or Gravity.START
                    // Writing the attributes back to the window is what applies the new gravity.
                    win?.attributes = wlp

                    // When not active, the height is set at once. Otherwise active is cleared and
                    // the height animates from its current value over 20 ms, so only the first
                    // progress after active is set animates.
                    if (!controller.active) {
                        wlp?.height = contentHeight
                        win?.attributes = wlp
                    } else {
                        controller.active = false
                        // Without an attribute object the animation starts from a height of 0.
                        val from = if (wlp == null) 0 else wlp.height
                        // For example, from 0 to 600 pixels, the animator steps through the values
                        // in between within 20 ms.
                        val heightAnimator = ValueAnimator.ofInt(from, contentHeight)
                        heightAnimator.setDuration(20)
                        // Every animation frame hands the same attribute object and window, with
                        // the animator, to DialogHeightAnimator.updateHeight.
                        heightAnimator.addUpdateListener { valueAnimator ->
                            DialogHeightAnimator.updateHeight(
                                lp = wlp,
                                window = win,
                                valueAnimator = valueAnimator
                            )
                        }
                        // The enter animation style is set only when the window is already at the
                        // target height.
                        if (wlp != null && wlp.height == contentHeight) {
                            wlp.windowAnimations = R.style.QuickQuestionsAnimation
                        }
                        // The animator starts only after its listener and the window animation
                        // style are set.
                        heightAnimator.start()
                    }
                }
            }
        }
    }
}
