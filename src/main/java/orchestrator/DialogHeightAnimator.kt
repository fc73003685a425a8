/*
 * Copies an animator's current Int value into the layout params' height, then sets those params
 * back onto the window.
 */
package orchestrator

import android.animation.ValueAnimator
import android.view.Window
import android.view.WindowManager

/**
 * Applies a height animation value to a dialog's window attributes.
 */
object DialogHeightAnimator {
    @JvmStatic
    fun updateHeight(
        lp: WindowManager.LayoutParams?,
        window: Window?,
        valueAnimator: ValueAnimator
    ) {
        if (lp != null) {
            // The cast throws if the animator yields anything but Int values.
            lp.height = valueAnimator.animatedValue as Int
        }
        if (window == null) {
            return
        }
        window.attributes = lp
    }
}
