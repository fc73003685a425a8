/*
 * Bridges Android component and activity lifecycle callbacks into the SDK. Each event is either
 * sent as a script call through MinoLinSdk.sdkInstance.evaluateOnMain or forwarded to
 * MinoLinSdk.presenter, and the call is skipped when that object is null. Resume and pause toggle
 * the shared MinoLinSdk.dialogVisible flag, and resume also records the activity in activityRef.
 * The presenter-specific handling on resume and on save-state applies only when the callback's
 * activity equals presenter.currentActivity().
 */
package app.bridge

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import app.diagnostics.LogSettings
import app.state.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Observes Application and Activity lifecycle callbacks and forwards them to the SDK.
 */
internal class ActivityLifecycleObserver: ComponentCallbacks, ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    var activityRef: WeakReference<Activity>? = null

    override fun onConfigurationChanged(config: Configuration) {
        MinoLinSdk.presenter?.onConfigurationChanged(config)
    }

    override fun onLowMemory() {
        // not used
    }

    override fun onTrimMemory(level: Int) {
        // Only the critical running level sends the warning; every other trim level is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            MinoLinSdk.sdkInstance?.evaluateOnMain("outOfMemoryWarning()")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A fixed tag string is sent to the script side on every activity creation, before the
        // presenter's onCreate runs.
        MinoLinSdk.sdkInstance?.evaluateOnMain("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        MinoLinSdk.presenter?.onCreate(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        MinoLinSdk.sdkInstance?.evaluateOnMain("appDidBecomeActive()")
        // Set true on every resume and false on every pause, so it follows whichever activity is
        // in front, not only the presenter's.
        MinoLinSdk.dialogVisible = true
        MinoLinSdk.presenter?.let { presenter ->
            presenter.currentActivity()?.let {
                // If the presenter's own activity comes back to the front while no popup web view
                // exists, the dialog is cancelled and hidden; a resume of any other activity
                // leaves it alone.
                if (it == activity && MinoLinSdk.sdkInstance?.popupWebView == null) {
                    if (LogSettings.logLevel == LogLevel.DEBUG) {
                        Log.e("[TR] TRLog_NDA", "onResume() orchestrator null.  exit interstitial dialog.", null)
                    }
                    // Launching on Dispatchers.Main posts the work, so cancelAndHide runs on a
                    // later main-thread turn, after this callback has returned and activityRef has
                    // been updated.
                    CoroutineScope(Dispatchers.Main).launch {
                        presenter.cancelAndHide()
                    }
                }
            }
        }
        // Held weakly so this observer does not keep a finished activity from being collected; it
        // is replaced on every resume and is not cleared by pause or destroy.
        activityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        MinoLinSdk.sdkInstance?.evaluateOnMain("appDidEnterBackground()")
        MinoLinSdk.dialogVisible = false
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        MinoLinSdk.presenter?.let { presenter ->
            presenter.currentActivity()?.let {
                // Only the presenter's activity is flagged, both in its saved bundle and on the
                // presenter; bundles of other activities are left untouched.
                if (it == activity) {
                    outState.putBoolean("restore", true)
                    presenter.restoreState = true
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        MinoLinSdk.presenter?.onDestroy(activity)
    }

    /**
     * The pre- and post- callbacks from here down do nothing and only satisfy the interface.
     */
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPreStarted(activity: Activity) {}

    override fun onActivityPostStarted(activity: Activity) {}

    override fun onActivityPreResumed(activity: Activity) {}

    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityPrePaused(activity: Activity) {}

    override fun onActivityPostPaused(activity: Activity) {}

    override fun onActivityPreStopped(activity: Activity) {}

    override fun onActivityPostStopped(activity: Activity) {}

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityPreDestroyed(activity: Activity) {}

    override fun onActivityPostDestroyed(activity: Activity) {}

}
