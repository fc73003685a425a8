/*
 * On devices with a hinge sensor, centres the frame horizontally in dp and takes its y from the
 * offset that matches the screen shape or orientation. Frames shorter than 100 dp whose top falls
 * below mid-screen are then moved to 90% of the screen height. Devices without the sensor leave
 * the frame untouched.
 */
package orchestrator

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import app.diagnostics.DeviceUtils
import com.minolin.tapsdk.internal.models.configuration.Frame

/**
 * Centralizes WebView frame positioning rules for hinge devices.
 */
object FrameUtils {
    @JvmStatic
    fun positionFrame(
        context: Activity,
        frameToDraw: Frame,
        portraitOffsetY: Float?,
        landscapeOffsetY: Float?
    ) {
        if (!DeviceUtils.hasHingeSensor(context)) {
            return
        }

        val widthPixels = Resources.getSystem().displayMetrics.widthPixels
        val density = Resources.getSystem().displayMetrics.density
        // Screen width in dp, truncated: 1080 px at density 2.625 gives 411 dp, so a 300 dp wide
        // frame gets x = 55.5.
        val screenWidthDp = (widthPixels / density).toInt()
        frameToDraw.x = (screenWidthDp - (frameToDraw.width ?: 0.0f)) / 2.0f
        // A large-screen aspect always uses portraitOffsetY. Otherwise portrait uses portraitOffsetY
        // and landscape uses landscapeOffsetY.
        frameToDraw.y =
            if (DeviceUtils.isLargeScreenAspect()) portraitOffsetY
            else if (Resources.getSystem().configuration.orientation
                == Configuration.ORIENTATION_PORTRAIT
            ) portraitOffsetY
            else landscapeOffsetY

        // A missing value, such as a null offset, ends here with x and y already written.
        if (
            frameToDraw.x == null
            || frameToDraw.y == null
            || frameToDraw.width == null
            || frameToDraw.height == null
        ) {
            return
        }

        val physicalHeightPixels = Resources.getSystem().displayMetrics.heightPixels
        val physicalDensity = Resources.getSystem().displayMetrics.density
        val heightDp = (physicalHeightPixels / physicalDensity)

        // Only short frames placed in the lower half go on to be moved.
        if (frameToDraw.height!! >= 100.0f || frameToDraw.y!! <= heightDp / 2) {
            return
        }

        // For example, 2000 px at density 2.5 gives y = 720 dp.
        frameToDraw.y = physicalHeightPixels * 0.9f / physicalDensity
    }
}
