/*
 * Shows the survey wall in a WebView inside a full-screen activity that is built entirely in code.
 * onCreate decodes a TRConfiguration from the intent's "configuration" extra and takes the WebView
 * kept in MinoLinSdk.sdkInstance.fallbackWebView, reusing it after a state restore or creating one
 * otherwise. It places a toolbar above that WebView in a vertical LinearLayout. surveyState
 * controls how the user leaves: in DoneState, back and close leave directly, and in any other
 * state they open an abandon dialog that runs "abandonSurvey()" through the orchestrator. onPause
 * posts a return notification while the state is LoadingState, and onResume and onDestroy cancel
 * it. The restored flag, set in onSaveInstanceState, decides whether onDestroy destroys the shared
 * WebView or leaves it for the recreated activity.
 */
package com.minolin.tapsdk.internal.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import app.bridge.MinoLinSdk
import app.diagnostics.ActivityUtils
import app.diagnostics.DeviceUtils
import app.diagnostics.LogSettings
import app.diagnostics.RemoteLog
import app.notification.NotificationUtils
import app.params.ParameterStorage
import app.params.SdkFeatureToggles
import app.state.BackButtonState
import app.state.DoneState
import app.state.LoadingState
import app.state.LogLevel
import app.state.LogMode

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.callback.TRSurveyInterface
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRError

import kotlinx.serialization.json.Json

import orchestrator.OfferUrlHandler
import orchestrator.ActivityWebViewClient
import orchestrator.WebJsonConfig
import orchestrator.UrlLoader
import orchestrator.UrlSecurityTokens
import orchestrator.WebViewStateHandler

class TRWebViewActivity : Activity() {

    /**
     * Assigned only when the intent carries a "configuration" string. setupToolbar,
     * configureWebView and showAbandonDialog read it, so a missing extra makes the first read
     * throw, and the catch in onCreate turns that into finish().
     */
    lateinit var config: TRConfiguration
    /**
     * Null until onCreate sets DoneState. It is compared by identity with DoneState.INSTANCE and
     * LoadingState.INSTANCE: only DoneState lets back and close exit without confirmation, and
     * only LoadingState makes onPause post the notification.
     */
    var surveyState: BackButtonState? = null
    /**
     * WebJsonConfig receives the Json builder and sets the decoding options used for the
     * configuration extra.
     */
    val json = Json {
        WebJsonConfig(this)
    }
    /**
     * Set true by onSaveInstanceState, or in onCreate when the saved bundle holds "restore".
     * getOrCreateWebView resets it to false once it has reused the WebView. onDestroy therefore
     * skips destroying the WebView only when a save happened after that point.
     */
    var restored = false
    /**
     * Starts as the no-op ignoreError. onCreate replaces it first with logError and then with the
     * orchestrator's placementErrorCallback when one exists.
     */
    var errorCallback = TRErrorCallback { error -> ignoreError(error) }
    /**
     * Holds the OnBackInvokedCallback registered on API 33 and above as Any, and is cast back for
     * both registering and unregistering. It stays null on older versions, where onBackPressed
     * handles back instead.
     */
    var backCallback: Any? = null
    val logTag = "TRLog_WVA"

    companion object {
        /**
         * Static and shared by every instance. It starts true, onCreate sets it false and
         * onDestroy sets it true, so with overlapping instances it shows whichever call ran last.
         */
        var isDestroyed = true
        fun ignoreError(@Suppress("UNUSED_PARAMETER") error: TRError) {
            // Do nothing
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared before any of the early finish() paths below, so even an activity that closes at
        // once goes through onDestroy, which sets it back to true.
        TRWebViewActivity.isDestroyed = false

        // Register for callback on back pressed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The callback runs handleBackInvoked, which repeats the onBackPressed logic for API
            // 33 and above.
            backCallback = OnBackInvokedCallback { handleBackInvoked(this) }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backCallback as OnBackInvokedCallback,
            )
        }

        ActivityUtils.allowShowFromLockscreen(logTag, this)

        // Restore state
        restored = savedInstanceState != null
            && savedInstanceState.getBoolean("restore", false)

        // Do we have a user defined error handler?
        errorCallback = TRErrorCallback { error -> logError(this, error) }
        // The error handler is chosen in two steps: the local no-op logError first, then the
        // orchestrator's placementErrorCallback when both are non-null.
        val orchestrator = MinoLinSdk.sdkInstance
        val callback = orchestrator?.placementErrorCallback
        if (orchestrator != null && callback != null) {
            errorCallback = callback
        }

        // Orchestrator
        if (orchestrator == null) {
            // Without an SDK instance there is no place to keep or find the WebView, so the
            // activity closes before building any UI.
            finish()
            return
        }

        // Create layout
        val toolbar = Toolbar(this)

        // Grab configuration
        val bundle = this.intent.extras
        // Each required key must be present. Without the bundle or the string, config stays
        // uninitialised and the first read of it throws inside the try below.
        val configuration = bundle?.getString("configuration")
        if (bundle != null && configuration != null) {
            config = json.decodeFromString(TRConfiguration.serializer(), configuration)
        }
        // Any throwable during setup is posted to RemoteLog and ends the activity. This includes
        // an uninitialised config, a null fallbackWebView from the !! in getOrCreateWebView, or a
        // malformed color string.
        try {
            // Create or re-use webview
            val webView = getOrCreateWebView()
            // The toolbar listeners capture this WebView instance, so the toolbar must be set up
            // after getOrCreateWebView has returned.
            setupToolbar(toolbar, webView)

            // Initial state
            surveyState = DoneState.INSTANCE

            // State handler
            val stateHandler = WebViewStateHandler(this)
            // Cleared again in onDestroy so the orchestrator does not keep a reference to this
            // activity.
            MinoLinSdk.sdkInstance?.onRestartCallback = stateHandler

            // Create container
            configureWebView(webView)
            // The toolbar is added before the WebView, so it sits above it. The insets listener is
            // attached before setContentView, so it runs when the layout is first laid out against
            // the window.
            LinearLayout(this).also {
                it.orientation = LinearLayout.VERTICAL
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                )
                setupInsets(it)
                it.addView(toolbar)
                it.addView(webView)
                setContentView(it)
            }

            // Lock the app to portrait
            val isLargeScreenDevice = try {
                // A missing or unreadable resource counts as not a large screen, so the portrait
                // lock still applies.
                this.resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (_: Throwable) {
                false
            }
            if (!isLargeScreenDevice) {
                 if (SdkFeatureToggles.isToggleEnabled("portrait_lock")) {
                    // Posting to the WebView's queue runs the orientation request after onCreate
                    // has returned.
                    webView.post {
                        lockPortrait(this)
                    }
                }
            }

            // Update static web view type
            MinoLinSdk.webViewType = WebViewTypeOpen.SURVEY_WALL
        } catch (t: Throwable) {
            RemoteLog.postEvent("TRWebViewActivity.onCreate", "Exception occurred: ", t)
            // Fail fast
            finish()
            return
        }
    }

    override fun onResume() {
        super.onResume()
        val orchestrator = MinoLinSdk.sdkInstance
        // Any instance that was not restored sets fallbackWebView to null in its onDestroy, so
        // resuming without a WebView closes this activity as well.
        if (orchestrator == null || orchestrator.fallbackWebView == null) {
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] $logTag", "onResume() orchestrator null.  exit survey wall.", null)
            }
            finish()
            return
        }

        // Remove active survey notification if present.
        NotificationUtils.cancelSurveyNotification(this)
    }

    @Suppress("deprecation")
    override fun onBackPressed() {
        // Used below API 33, where no OnBackInvokedCallback is registered. The branches match
        // handleBackInvoked.
        if (surveyState == DoneState.INSTANCE) {
            finish()
        } else {
            val orchestrator = MinoLinSdk.sdkInstance
            val webView = orchestrator?.fallbackWebView
            if (orchestrator != null && webView != null) {

                // Confirm abandoning the survey
                showAbandonDialog(webView)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only a loading survey gets a notification. In DoneState or with a null state nothing is
        // posted.
        if (surveyState == LoadingState.INSTANCE) {
            // Active survey notification
            val isActiveNotificationsEnabled = SdkFeatureToggles.isToggleEnabled("active_survey_notification")
            if (isActiveNotificationsEnabled) {
                try {
                    val notificationManager = NotificationManagerCompat.from(this)
                    // Any result other than PERMISSION_DENIED counts as granted.
                    val isGranted = ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_DENIED

                    // Returning here skips only the notification. super.onPause() has already run.
                    if (!isGranted) {
                        return
                    }

                    NotificationUtils.createNotificationChannel(this)

                    // Because of FLAG_ACTIVITY_SINGLE_TOP, tapping the notification reuses this
                    // activity when it is on top of the task instead of stacking a new one.
                    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
                    val notificationIntent = Intent(this, TRWebViewActivity::class.java)
                    notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    val intent: PendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )

                    // setAutoCancel removes the notification when it is tapped. onResume and
                    // onDestroy also cancel it through NotificationUtils.
                    val builder = NotificationCompat.Builder(this, "com.minolin.tapsdk.offers_notification_channel_id")
                        .setSmallIcon(R.drawable.ic_stat_assignment)
                        .setContentTitle("Survey In-progress..")
                        .setContentText("Tap here to return!")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                    val notification = builder.build()
                    // A fixed id means each pause replaces the earlier notification instead of
                    // adding another.
                    notificationManager.notify(3187027, notification)
                } catch (_: Throwable) {
                    // Ignore
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TRWebViewActivity.isDestroyed = true

        NotificationUtils.cancelSurveyNotification(this)

        val orchestrator = MinoLinSdk.sdkInstance

        // The wall is told to close only when no survey is in progress. An abandoned or ongoing
        // survey skips this call.
        if (surveyState == DoneState.INSTANCE && orchestrator != null) {
            orchestrator.evaluateOnMain("closeSurveyWall()")
        }

        // Unregister back callback if present
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                backCallback?.let { callback ->
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback as OnBackInvokedCallback)
                }
            } catch (_: Throwable) {
                // Ignore
            }
        }

        // The WebView is removed from this layout even when it is kept. A view that still has a
        // parent cannot be added to the recreated activity's layout.
        detachWebView()
        // Without a saved state no activity will pick the WebView up again, so it is destroyed and
        // its reference dropped.
        if (!restored) {
            // Destroy web view
            val fallbackWebView = MinoLinSdk.sdkInstance?.fallbackWebView
            if (fallbackWebView != null) {
                try {
                    fallbackWebView.destroy()
                } catch (_: Exception) {
                    // Web view could not be destroyed
                }
            }

            // Fallback web view
            MinoLinSdk.sdkInstance?.let { it.fallbackWebView = null }
        }

        // Protect against leaks
        val currentOrchestrator = MinoLinSdk.sdkInstance
        // Both references may point at this activity or its WebView, so they are cleared on every
        // destroy, restored or not.
        currentOrchestrator?.let { currentOrchestrator.onRestartCallback = null }
        currentOrchestrator?.let { currentOrchestrator.pendingMessage = null}

        // Web view not present
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This flag is read back in onCreate, and the field makes this instance's onDestroy keep
        // the shared WebView alive.
        outState.putBoolean("restore", true)
        restored = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            val rotateButton = findViewById<View>(R.id.tr_rotate_button_id)
            // The id comes from setupToolbar. If the button is missing, the !! throws and the
            // catch ignores it. On a rotation the button is shown or hidden to match
            // DeviceUtils.isLargeScreenDevice.
            rotateButton!!.visibility = if (DeviceUtils.isLargeScreenDevice(this)) View.GONE else View.VISIBLE
        } catch (_: Throwable) {
            // Ignore
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    ////
    // Setup
    ////
    fun setupToolbar(toolbar: Toolbar, webView: WebView) {
        // Escape if navigation bar is unavailable
        val navigationBar = config.navigationBar ?: return
        // A config without navigationBar returns before this line and leaves an empty toolbar in
        // the layout. parseColor throws IllegalArgumentException for a malformed color string.
        toolbar.title = navigationBar.title
        toolbar.background = ColorDrawable(Color.parseColor(navigationBar.backgroundColor))
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
        toolbar.setNavigationOnClickListener {
            onCloseClick(this, webView, it)
        }

        // Reload button
        val refreshRawDrawable = ContextCompat.getDrawable(toolbar.context, R.drawable.ic_reload_black_24dp)
        val refreshIcon = ImageButton(toolbar.context)
        refreshIcon.setImageDrawable(refreshRawDrawable)
        refreshIcon.setBackgroundColor(Color.TRANSPARENT)
        val refreshLayoutParams = Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT,
            Gravity.END,
        )
        // The 16dp margin is converted to pixels with the toolbar's density, for example 16 × 2.0
        // = 32 px. The rotate button below uses 28dp, which is 56 px at the same density.
        refreshLayoutParams.marginEnd = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            refreshIcon.context.resources.displayMetrics,
        ).toInt()
        refreshIcon.layoutParams = refreshLayoutParams
        refreshIcon.setOnClickListener {
            onReloadClick(this, webView, it)
        }

        // Rotate button
        val rotateRawDrawable = ContextCompat.getDrawable(toolbar.context, R.drawable.mobile_devices_rotate)
        rotateRawDrawable?.setTint(Color.BLACK)
        val rotateIcon = ImageButton(toolbar.context)
        rotateIcon.setImageDrawable(rotateRawDrawable)
        rotateIcon.setBackgroundColor(Color.TRANSPARENT)
        val rotateLayoutParams = Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT,
            Gravity.END,
        )
        rotateLayoutParams.marginEnd = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            28f,
            rotateIcon.context.resources.displayMetrics,
        ).toInt()
        rotateIcon.layoutParams = rotateLayoutParams
        rotateIcon.setOnClickListener {
            toggleRotation(this, it)
        }
        // This id lets onConfigurationChanged find the button again.
        rotateIcon.id = R.id.tr_rotate_button_id

        // Setup toolbar
        toolbar.addView(refreshIcon)
        toolbar.addView(rotateIcon)

        // Don't show rotate icon on large screen devices
        val isLargeScreenDevice = try {
            this.resources.getBoolean(R.bool.isLargeScreenDevice)
        } catch (_: Throwable) {
            false
        }
        if (isLargeScreenDevice) {
            rotateIcon.visibility = View.GONE
        }
    }

    /**
     * Detaches the shared WebView first. After a restore it returns that WebView as it is.
     * Otherwise it creates and configures a new one and stores it as fallbackWebView. The final !!
     * throws when there is no SDK instance.
     */
    fun getOrCreateWebView(): WebView {
        // Clean up old webview
        detachWebView()

        if (restored) {
            // Re-use saved webview
            restored = false
            // Throws when the saved WebView has been cleared in the meantime. onCreate catches
            // this and finishes.
            return MinoLinSdk.sdkInstance!!.fallbackWebView!!
        }

        // Create new webview
        MinoLinSdk.sdkInstance?.let { orchestrator ->
            val webView = WebView(this)
            with(webView) {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Pages loaded in this WebView can call TRSurveyInterface as the JavaScript object
                // "Android". Its OfferUrlHandler gets both this activity and the WebView.
                addJavascriptInterface(TRSurveyInterface(OfferUrlHandler(this@TRWebViewActivity, webView)), "Android")

                // Hand the web view to the pending transport message
                val webViewMessage: Message? = MinoLinSdk.sdkInstance?.pendingMessage
                // Follows the WebView new-window handshake: the WebViewTransport in the pending
                // message receives this WebView, and sendToTarget delivers it. Without a message,
                // the cast gives null and no WebView is handed over.
                val transport = webViewMessage?.obj as WebView.WebViewTransport?
                transport?.webView = webView
                // A missing target is reported as an SDK event sent to remote logging. The WebView
                // is still created and returned.
                if (webViewMessage?.target != null) {
                    webViewMessage.sendToTarget()
                } else {
                    MinoLinSdk.sdkInstance?.captureSdkEvent(SdkEventDetail("WebViewTransport - Target Was Null","TRWebViewActivity"), LogMode.ERROR, sendToRemote = true)
                }
                webViewClient = ActivityWebViewClient(this@TRWebViewActivity)
            }
            orchestrator.fallbackWebView = webView
        }
        return MinoLinSdk.sdkInstance!!.fallbackWebView!!
    }

    /**
     * Vertical scrolling stays on unless scrolling is exactly 0, and a null value keeps it on.
     * Width and height are scaled by the system density, for example 300 × 2.5 = 750 px, and fall
     * back to MATCH_PARENT when absent.
     */
    fun configureWebView(webView: WebView) {
        // Default scrolling state
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        // Custom vertical scrolling state (allow explicit disable)
        webView.isVerticalScrollBarEnabled = config.webview?.scrolling != 0

        // Framing
        val layoutParams = RelativeLayout.LayoutParams(
            config.webview?.frame?.width?.let { (it.toFloat() * Resources.getSystem().displayMetrics.density).toInt() } ?: RelativeLayout.LayoutParams.MATCH_PARENT,
            config.webview?.frame?.height?.let { (it.toFloat() * Resources.getSystem().displayMetrics.density).toInt() } ?: RelativeLayout.LayoutParams.MATCH_PARENT,
        )
        // x and y become left and top margins scaled the same way, for example 20 × 3.0 = 60 px,
        // with 0 when absent.
        layoutParams.leftMargin = config.webview?.frame?.x?.let { (it.toFloat() * Resources.getSystem().displayMetrics.density).toInt() } ?: 0
        layoutParams.topMargin = config.webview?.frame?.y?.let { (it.toFloat() * Resources.getSystem().displayMetrics.density).toInt() } ?: 0
        webView.layoutParams = layoutParams

        // Corner radius
        val layer = config.webview?.layer ?: return
        // Reached only when a layer exists. The corner radius is used as raw pixels without
        // density scaling, so a radius of 12 is 12 px.
        val webViewShape = GradientDrawable()
        layer.cornerRadius?.let { webViewShape.cornerRadius = it.toFloat() }
        webView.background = webViewShape
    }

    ////
    // Events
    ////
    private fun handleBackInvoked(context: TRWebViewActivity) {
        // Close if survey is complete
        if (context.surveyState == DoneState.INSTANCE) {
            // DoneState closes the activity directly. Otherwise the abandon dialog is shown only
            // when both the SDK instance and its WebView exist, and if either is missing the back
            // gesture does nothing.
            context.finish()
            return
        }

        // Collect references
        val orchestrator = MinoLinSdk.sdkInstance
        val webView = orchestrator?.fallbackWebView
        if (orchestrator != null && webView != null) {
            showAbandonDialog(webView)
        }
    }

    /**
     * In DoneState this asks the page to run "closeSurveyWall()" but does not finish the activity
     * itself. In any other state it asks for confirmation.
     */
    private fun onCloseClick(context: TRWebViewActivity, webView: WebView, @Suppress("UNUSED_PARAMETER") view: View) {
        // Collect references
        val orchestrator = MinoLinSdk.sdkInstance

        // Close the survey wall if done
        if (context.surveyState == DoneState.INSTANCE) {
            if (orchestrator != null) {
                orchestrator.evaluateOnMain("closeSurveyWall()")
            }
            return
        }

        // Abandon survey
        context.showAbandonDialog(webView)
    }

    private fun onReloadClick(@Suppress("UNUSED_PARAMETER") context: TRWebViewActivity, webView: WebView, @Suppress("UNUSED_PARAMETER") view: View) {
        // Reload only when no URL was returned
        val validUrl = UrlSecurityTokens.loadUrlWithToken(webView, webView.url)
        // A non-null result ends the handler, and only a null result leads to webView.reload().
        if (validUrl != null) {
            return
        }

        webView.reload()
    }

    /**
     * Portrait switches to landscape, and any other current orientation switches to portrait. The
     * request overrides the portrait lock set in onCreate.
     */
    private fun toggleRotation(context: TRWebViewActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        // Ignore on large screen devices
        if (DeviceUtils.isLargeScreenDevice(context)) {
            return
        }

        // Toggle orientation
        context.requestedOrientation = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Records whether a display cutout exists on API 28 and above. On API 35 and above it turns
     * the system window insets into margins, for example a 63 px status bar gives topMargin 63.
     * The insets are then consumed so child views do not receive them again.
     */
    private fun applyWindowInsets(context: TRWebViewActivity, itemView: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Check for notch/cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ParameterStorage.setHasNotch(context, windowInsets.displayCutout != null)
            } catch (_: Throwable) {
                // Ignore
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val insets = windowInsets.systemWindowInsets
            // Apply the insets as margins to the view.
            itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = insets.top
                leftMargin = insets.left
                bottomMargin = insets.bottom
                rightMargin = insets.right
            }
        }

        // Consume the system window insets
        return windowInsets.consumeSystemWindowInsets()
    }

    /**
     * The listener runs whenever insets are dispatched to the layout, so it runs again after
     * rotations.
     */
    fun setupInsets(layout: LinearLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(layout) { itemView, windowInsets ->
            applyWindowInsets(this, itemView, windowInsets)
        }
    }

    /**
     * The parameters are unused and the body is empty, so errors routed here have no effect.
     */
    private fun logError(@Suppress("UNUSED_PARAMETER") context: TRWebViewActivity, @Suppress("UNUSED_PARAMETER") error: TRError) {
        // Ignore error
    }

    /**
     * Every label comes from abandonNavItem and may be null. AlertDialog leaves a button hidden
     * when its label is null. Confirming runs onAbandonConfirm, and cancelling only dismisses the
     * dialog.
     */
    fun showAbandonDialog(webView: WebView) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(config.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle, { _, _ -> onAbandonConfirm(webView) })
        builder.setNegativeButton(config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialog, _ -> dialog.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()

        // Match dialog background to navigation bar
        val navigationBar = config.navigationBar
        // The window background is set after show(), using the same color string as the toolbar.
        val window = dialog.window
        if (navigationBar != null && window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor(navigationBar.backgroundColor)))
        }
    }

    private fun lockPortrait(context: TRWebViewActivity) {
        context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * When the SDK instance is gone, confirming does nothing and the dialog just closes.
     */
    private fun onAbandonConfirm(webView: WebView) {
        val orchestrator = MinoLinSdk.sdkInstance
        if (orchestrator != null) {
            orchestrator.evaluateOnMain("abandonSurvey()", UrlLoader(webView))
        }
    }

    ////
    // Helpers
    ////
    fun detachWebView() {
        // Detach
        val orchestrator = MinoLinSdk.sdkInstance
        val fallbackWebView = orchestrator?.fallbackWebView
        // If the WebView has no parent, the cast of null to ViewGroup throws NullPointerException,
        // which the catch absorbs.
        if (orchestrator != null && fallbackWebView != null) {
            try {
                (fallbackWebView.parent as ViewGroup).removeView(fallbackWebView)
            } catch (_: Exception) {
                // Web view has no parent
            }
        }
    }
}
