package app.params

import android.content.Context
import app.diagnostics.RemoteLog
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

/**
 * Persists device notch availability flag to SharedPreferences.
 */
class NotchParamSaver(
    private val activity: TRWebViewActivity,
    private val hasNotch: String
) {
    /**
     * Saves notch value to shared preferences.
     * Errors during save operation are reported to remote logging.
     */
    fun run() {
        try {
            // This uses the same preferences file that ParamsCallbackJob reads. apply() writes in
            // the background, so only failures while opening or editing reach the log.
            activity.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                .edit()
                .putString("has_notch", hasNotch).apply()
        } catch (e: Throwable) {
            RemoteLog.postEvent(
                    "ParameterStorage",
                    "failed-106",
                    e
            )
        }
    }
}
