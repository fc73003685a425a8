package app.params

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.diagnostics.RemoteLog

class HeadsetPlugReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // try to set is_headphones_connected parameter
        // if reading the action fails, just return; if storing fails, log it
        try {
            if (Intent.ACTION_HEADSET_PLUG == intent.getAction()) {
                try {
                    // State 0 means unplugged and 1 means plugged. Any other value, including the
                    // -1 default for a missing extra, leaves the stored parameter unchanged.
                    if (intent.getIntExtra("state", -1) == 0) {
                        ParameterStorage.params["is_headphones_connected"] ="0"
                    }
                    if (intent.getIntExtra("state", -1) == 1) {
                        ParameterStorage.params["is_headphones_connected"] = "1"
                    }
                } catch (e2: Throwable) {
                    RemoteLog.postEvent(
                        "ParameterStorage",
                        "failed-114",
                        e2
                    )
                }
            }
        } catch (e: Throwable) {
            // Returning here also skips the unregister step below.
            return
        }

        // Make sure to remove the receiver after processing
        context?.let {
            // The receiver removes itself after a single broadcast. An unregister failure is
            // ignored.
            try { it.unregisterReceiver(this) } catch (_: Throwable) { }
        }
    }
}
