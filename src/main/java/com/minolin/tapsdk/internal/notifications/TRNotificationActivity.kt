/*
 * Shows a tapped offer notification as a transparent, touch-blocking activity and passes its item
 * on to the SDK. onCreate decodes the item that NotificationWorker stored under
 * "notificationItem", logs a CLICKED event and starts NotificationImageLoader. If the SDK is
 * neither initialized nor initializing, onCreate starts NotificationWaiter and a parameter
 * request; otherwise it starts NotificationDisplayCoroutine once. The companion functions open
 * placement content, a survey or the host app's launcher activity, and onDestroy resets the
 * per-item fields.
 */
package com.minolin.tapsdk.internal.notifications

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import app.bridge.ShowSurveyAfterInitTask
import app.bridge.MinoLinSdk
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import app.notification.ActivityTokenRequest
import app.notification.NotificationDisplayCoroutine
import app.notification.NotificationEvent
import app.notification.NotificationImageLoader
import app.notification.NotificationLogger
import app.notification.NotificationUtils
import app.notification.NotificationWaiter
import app.notification.TouchBlocker
import app.params.ParamsCallbackJob
import app.state.InitState

class TRNotificationActivity : Activity() {
    internal var surveyShown = false
    internal var hasImage = false
    /**
     * NotificationDisplayCoroutine is launched from onCreate only while this is false; onDestroy
     * clears it.
     */
    internal var itemLaunched = false
    internal var startTime: Long = 0
    private var launchedApp = false
    internal var imageView: ImageView? = null
    internal val lock = Any()
    internal var notificationItem: TRNotificationItem? = null

    companion object {
        private var instanceCount = 0

        /**
         * The flag is set before trying, so a null launch intent or a failed start is not retried
         * until onDestroy clears it.
         */
        fun startAppLauncherActivity(activity: TRNotificationActivity) {
            if (!activity.launchedApp) {
                activity.launchedApp = true
                try {
                    val packageName = activity.packageName
                    val launchIntent =
                        activity.packageManager.getLaunchIntentForPackage(packageName) ?: return
                    // SINGLE_TOP reuses the launcher activity when it is already on top instead of
                    // stacking a new copy.
                    launchIntent.flags = launchIntent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivity(launchIntent)
                } catch (t: Throwable) {
                    NotificationLogger.logWithDeviceInfo("startAppLauncherActivity failed: ${t.message}")
                }
            }
        }

        // Errors of notification-triggered requests are ignored
        private fun ignoreError(error: TRError) {
        }

        private fun ignoreListError(error: TRError) {
        }

        private fun ignoreSurveyError(error: TRError) {
        }

        /**
         * Does nothing while the wall is open, meaning TRWebViewActivity.isDestroyed is false, or
         * when the tag is null; failures reach a callback that discards them.
         */
        fun showContent(placementTag: String?) {
            if (!TRWebViewActivity.isDestroyed) {
                NotificationLogger.logWithDeviceInfo("cannot show content; wall already open")
                return
            }

            if (placementTag != null) {
                MinoLinSdk.showContentForPlacement(
                    placementTag,
                    null,
                    null,
                    { error -> ignoreError(error) },
                    null
                )
            }
        }

        /**
         * Picks the survey whose id equals surveyId, otherwise the first in the list; e.g. ids [a,
         * b] with surveyId b gives b, surveyId z gives a, and an empty or null list leaves an
         * empty string so nothing is launched.
         */
        fun showSurvey(placementTag: String?, surveyId: String?) {
            if (!TRWebViewActivity.isDestroyed) {
                NotificationLogger.logWithDeviceInfo("cannot show survey; wall already open")
                return
            }
            if (placementTag != null && surveyId != null) {
                var surveyIdToShow = ""

                val surveys =
                    MinoLinSdk.getSurveysForPlacement(placementTag) { error -> ignoreListError(error) }
                // grab first in a list as default
                surveys?.let {
                    if (!surveys.isEmpty())
                        surveyIdToShow = surveys.first().surveyId.toString()
                }
                // search correct one if exists
                surveys?.let {
                    val searchedSurvey = surveys.firstOrNull { it.surveyId == surveyId }
                    searchedSurvey?.let { surveyIdToShow = searchedSurvey.surveyId.toString() }
                }
                if (surveyIdToShow.isNotBlank()) {
                    // Not awaited, so showSurvey returns before the survey task runs.
                    CoroutineScope(Dispatchers.IO).launch {
                        ShowSurveyAfterInitTask(
                            placementTag, { error -> ignoreSurveyError(error) },
                            null, null, surveyIdToShow
                        )()
                    }
                }
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imageView = ImageView(this)
        val relativeLayout = RelativeLayout(this).apply {
            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            }
            imageView?.layoutParams = lp
        }
        relativeLayout.addView(imageView)
        // The transparent background leaves only the centered image drawn over whatever lies
        // behind.
        relativeLayout.setBackgroundColor(Color.TRANSPARENT)
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // This will let us block touches underneath the view
        val touchBlocker = TouchBlocker()
        relativeLayout.setOnTouchListener(touchBlocker)
        setContentView(relativeLayout, layoutParams)

        val extras = intent.extras
        extras?.let {
            val itemEncoded = extras.getString("notificationItem")

            // A missing extra or string leaves notificationItem null, and onCreate stops after the
            // layout is set.
            notificationItem = itemEncoded?.let { NotificationUtils.json.decodeFromString<TRNotificationItem?>(it) }
            val clickedItem = notificationItem ?: return
            // CLICKED is logged before the image or SDK state is checked.
            NotificationUtils.logEvent(clickedItem, NotificationEvent.CLICKED)

            hasImage = !(notificationItem?.imageUrl.isNullOrBlank())
            // if no image will be displayed, don't dim the background
            if (!hasImage) {
                val window = this.getWindow()
                val windowLayoutParams = window.getAttributes()
                // Clears only the FLAG_DIM_BEHIND bit and keeps the window's other flags.
                windowLayoutParams.flags = windowLayoutParams.flags and (WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv())
                window.setAttributes(windowLayoutParams)
            }
            // Runs whether or not hasImage is true and is not awaited.
            CoroutineScope(Dispatchers.IO).launch {
                NotificationImageLoader(this@TRNotificationActivity)()
            }

            // In this branch, NotificationWaiter and the parameter request run side by side, and
            // onCreate itself does not start NotificationDisplayCoroutine.
            if (MinoLinSdk.stateHolder.state != InitState.initialized && MinoLinSdk.stateHolder.state != InitState.initializing) {
                CoroutineScope(Dispatchers.IO).launch {
                    NotificationWaiter(this@TRNotificationActivity).run()
                }
                CoroutineScope(Dispatchers.IO).launch {
                    ParamsCallbackJob(
                        applicationContext,
                        ActivityTokenRequest(this@TRNotificationActivity)
                    ).run()
                }
            }
            else {
                notificationItem?.let { item ->
                    if (!itemLaunched) {
                        // Marked before launching, so this path starts at most one display
                        // coroutine while the flag stays set.
                        itemLaunched = true
                        CoroutineScope(Dispatchers.IO).launch {
                            NotificationDisplayCoroutine(this@TRNotificationActivity, item)()
                        }
                    }
                }
            }
        }
    }

    /**
     * Coroutines launched in onCreate are not cancelled here and may later see these reset values.
     */
    override fun onDestroy() {
        super.onDestroy()
        launchedApp = false
        itemLaunched = false
        hasImage = false
        surveyShown = false
        startTime = 0
        imageView = null
        notificationItem = null
    }
    override fun onBackPressed() {
        // Block back button with no action
    }
}
