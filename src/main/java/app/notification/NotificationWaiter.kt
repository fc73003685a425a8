package app.notification

import app.bridge.MinoLinSdk
import app.state.InitState
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationWaiter(private val activity: TRNotificationActivity) {

    /**
     * Waits up to six seconds on the activity's lock, then processes the TR notification.
     * If the SDK is initialized and a notification item is available and not yet launched, starts the flow.
     * If the SDK is not initialized, starts the app launcher activity and finishes.
     */
    fun run() {

        // The wait ends after six seconds even if the lock is never notified. Interruption or any
        // other error is swallowed, and processing continues either way.
        synchronized(activity.lock) {
            try {
                (activity.lock as Object).wait(6000)
            } catch (e: Throwable) {
            }
        }

        if (MinoLinSdk.stateHolder.state != InitState.initialized) {
            // Marking the item launched here stops a later run from starting the display flow for
            // this activity.
            activity.itemLaunched = true

            TRNotificationActivity.startAppLauncherActivity(activity)
            activity.finish()
        } else {
            val notifItem = activity.notificationItem
            if(notifItem != null) {
                // itemLaunched makes sure the display coroutine starts at most once per activity.
                if (!activity.itemLaunched) {
                    activity.itemLaunched = true
                    CoroutineScope(Dispatchers.IO).launch {
                        NotificationDisplayCoroutine(activity, notifItem)()
                    }
                }
            }
        }
    }
}
