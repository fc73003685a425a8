/*
 * Derives screen-shape facts from the system display metrics, which describe the whole display
 * rather than any one window. getScreenSize combines hasHingeSensor and isLargeScreenAspect to
 * report half of the wider side on a hinged device with a near-square display, and the whole
 * display otherwise, both in dp.
 */
package app.diagnostics

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal object DeviceUtils {

    /**
     * Check if a device has a hinge angle sensor
     */
    fun hasHingeSensor(context: Context): Boolean {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
            } catch (t: Throwable) { return false }
        } else {
            return false
        }
    }

    /**
     * True when the shorter side exceeds 70% of the longer: 1080x2400 gives 1080 < 1680, false;
     * 1800x2200 gives 1800 > 1540, true.
     */
    fun isLargeScreenAspect(): Boolean {
        val returnValue: Boolean
        val displayMetrics = Resources.getSystem().displayMetrics
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            // Landscape Mode. Calculate assuming
            // device is held horizontally
            returnValue = if (displayMetrics.heightPixels > 0.7f * displayMetrics.widthPixels) {
                true
            } else {
                false
            }
        } else {
            // Portrait Mode
            returnValue = if (displayMetrics.widthPixels > 0.7f * displayMetrics.heightPixels) {
                true
            } else {
                false
            }
        }
        return returnValue
    }

    fun getScreenSize(context: Context): String {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Dimensions of 2 halves of displayMetrics
        val widthDp: Float
        val heightDp: Float
        if (hasHingeSensor(context)) {
            if(isLargeScreenAspect()) {
                // Width and height swap, and the wider side is halved with integer division before
                // scaling: 2208x1840 px at density 2 gives "920.0x552.0".
                widthDp = displayMetrics.heightPixels / displayMetrics.density
                heightDp = displayMetrics.widthPixels / 2 / displayMetrics.density
                return "${widthDp}x$heightDp"
            }
        }
        // Otherwise plain dp of the whole display, e.g. 1080x2400 px at density 3 gives
        // "360.0x800.0".
        widthDp = displayMetrics.widthPixels / displayMetrics.density
        heightDp = displayMetrics.heightPixels / displayMetrics.density
        return "${widthDp}x$heightDp"
    }

    fun isLargeScreenDevice(context: TRWebViewActivity) : Boolean {
        try {
            // The resource value follows the current configuration's resource qualifiers; any
            // lookup failure counts as false.
            return context.resources.getBoolean(R.bool.isLargeScreenDevice)
        } catch (t: Throwable) { return false }
    }

}
