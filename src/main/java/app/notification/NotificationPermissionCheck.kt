/*
 * Decides whether to ask for notification permission from three stored preferences and hands the
 * boolean to the callback on the main thread. A request needs the stored flag to be true and the
 * reprompt interval to have elapsed since the last request.
 */
package app.notification

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationPermissionCheck(private val activity: Activity, private val callback: PermissionResultHandler) {

  suspend fun check() {

    val sharedPreferences: SharedPreferences =
        activity.getSharedPreferences(
            "com.minolin.tapsdk.internal.tap_research_preferences",
            Context.MODE_PRIVATE
        )
    val canPrompt = sharedPreferences.getBoolean("notification_can_prompt", false)
    val lastRequest = sharedPreferences.getLong("last_notification_permission_request_millis", 0L)
    val repromptInterval = sharedPreferences.getLong("notification_reprompt_interval_millis", 0L)
    val currentTime = System.currentTimeMillis()
    // Milliseconds since the last request: 1,000 elapsed against a 5,000 interval gives false.
    // Missing keys read as 0, so then only the flag decides.
    val timeLeft = currentTime - lastRequest

    // Request only when prompting is allowed and the reprompt interval has elapsed
    val shouldRequest = canPrompt && (timeLeft >= repromptInterval)

    withContext(Dispatchers.Main) { callback.invoke(shouldRequest) }
  }
}
