package app.params

import android.content.Context
import app.diagnostics.RemoteLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retrieves stored SDK parameters and delivers them to callback on main thread.
 * Logs errors via RemoteLog on failure.
 */
class ParamsCallbackJob(
    private val context: Context,
    private val block: (String, String) -> Unit
) {

    /**
     * Retrieves credentials and executes callback.
     */
    suspend fun run() {
        try {
            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            // A missing key reads as an empty string, so the callback still runs, with blank
            // values.
            val userIdentifier = prefs.getString("user_identifier", "").toString()
            val apiToken = prefs.getString("api_token", "").toString()

            // The callback runs on the main thread. An exception it throws is caught and logged
            // like a read failure.
            withContext(Dispatchers.Main) {
                StringCallbackJob(block, apiToken, userIdentifier).run()
            }
        } catch (e: Throwable) {
            RemoteLog.postEvent(
                "ParameterStorage",
                "failed-113",
                e
            )
        }
    }
}
