/*
 * Shows a popup WebView inside a Dialog laid over a transparent activity. The dialog is sized and
 * placed from one of two configurations, decoded from the launching intent and chosen by whether
 * the screen is at least as tall as it is wide. onCreate picks the error callback and the
 * configurations, then createDialog gets the WebView through initWebView and places the window
 * through configureWindow; onConfigurationChanged runs configureWindow again with the other
 * configuration. The WebView is kept on the shared SDK instance as popupWebView, so it can outlive
 * a recreate: onSaveInstanceState sets restoreState, onDestroy then keeps the view, and the next
 * initWebView reuses it.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import app.bridge.MinoLinSdk
import app.diagnostics.ActivityUtils
import app.diagnostics.LogSettings
import app.diagnostics.RemoteLog
import app.error.ErrorMessages
import app.state.BackButtonState
import app.state.DoneState
import app.state.LogLevel
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.json.Json
import orchestrator.DialogActivityTouchHandler
import orchestrator.DialogStateHandler
import orchestrator.DialogWebViewClient
import orchestrator.ERROR_CODE_INTERNAL
import orchestrator.ERROR_PLACEMENT_INVALID
import orchestrator.FrameUtils

internal class TRDialogActivity : Activity() {
    private lateinit var dialog: Dialog
    /**
     * Only read in this class: while it holds a height, a rotation (updatePosition true) uses it
     * as the window height and anchors the dialog to the bottom instead of the top.
     */
    internal var lastHeight = -1
    /**
     * Set to DoneState.INSTANCE when the dialog is built; onBackKey closes at once in that state
     * and shows the abandon prompt in any other.
     */
    internal lateinit var backButtonState: BackButtonState
    /**
     * Lets configuration strings that carry keys TRConfiguration does not declare still decode
     * instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null
    /**
     * Frame y of each configuration, captured once in onCreate and passed to
     * FrameUtils.positionFrame on every configureWindow call; 0 when a configuration or its frame
     * is absent.
     */
    private var portraitOffsetY = 0.0f
    private var landscapeOffsetY = 0.0f

    /**
     * Reports nothing until onCreate swaps in the logging callback or the SDK's placement error
     * callback.
     */
    private var errorCallback: TRErrorCallback = TRErrorCallback { noOpErrorCallback(it) }
    internal var active = true
    /**
     * True from onSaveInstanceState until the next onResume, or restored from the saved bundle in
     * onCreate; it decides whether initWebView reuses, and onDestroy keeps, the shared WebView.
     */
    private var restoreState = false
    internal var pendingMessage = ""

    private fun createDialog(callback: TRErrorCallback, configuration: TRConfiguration?) {
        // Assigned before the try so dismissAndFinish in the catch finds an initialized dialog.
        dialog = Dialog(this)

        // Run as much code as possible in a try/catch block
        try {
            val webView = initWebView()
            this.backButtonState = DoneState.INSTANCE
            // Registers a DialogStateHandler for this dialog as the SDK's restart callback.
            MinoLinSdk.sdkInstance?.onRestartCallback = DialogStateHandler(this, dialog)

            attachKeyListener(dialog, configuration)
            dialog.addContentView(webView, prepareWebViewLayout(webView, configuration))
        } catch (e: Throwable) {
            RemoteLog.postEvent("TRDialogActivity.createDialog", "Exception occurred: ", e)
            dismissAndFinish()
            return
        }

        // Runs before the null check below; with updatePosition false, configureWindow returns
        // quietly on a null configuration, so the error is reported and the activity closed only
        // once, below.
        configureWindow(dialog, configuration, callback, false)

        // Outside touches cancel the dialog only when allowsTouchPassthrough is exactly 1; null or
        // any other value keeps it modal.
        val dismissOnOutsideTouch = configuration?.view?.allowsTouchPassthrough == 1
        dialog.setCanceledOnTouchOutside(dismissOnOutsideTouch)

        // Any cancel, including the one dismissAndFinish issues, tells the web content to close
        // and drops both configurations.
        dialog.setOnCancelListener { onDialogCancel(this, it) }

        if (configuration == null) {
            MinoLinSdk.sdkInstance?.evaluateOnMain("closeDialog()")
            callback.onMinoLinDidError(TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID)))
            dismissAndFinish()
            return
        }

        val mWindow = dialog.getWindow()

        if (mWindow != null) {
            mWindow.setWindowAnimations(R.style.DialogAnimation)
            // Alpha from the configuration, 0 (no dimming) when missing; applied to the dialog
            // window and to the activity's own window.
            val dimAmount = configuration.view?.alpha ?: 0.0f
            mWindow.setDimAmount(dimAmount)
            window.setDimAmount(dimAmount)
        }
    }

    /**
     * updatePosition is false on first creation and true on rotation. Example: lastHeight 600 with
     * updatePosition true gives BOTTOM|START gravity and a height of 600 px, not the converted
     * frame height. A missing frame, width or height reports ERROR_PLACEMENT_INVALID without
     * showing the dialog.
     */
    private fun configureWindow(dialog: Dialog, configuration: TRConfiguration?, callback: TRErrorCallback, updatePosition: Boolean) {
        if (configuration == null) {
            if (updatePosition) {
                MinoLinSdk.sdkInstance?.evaluateOnMain("closeDialog()")
                callback.onMinoLinDidError(TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID)))
                dismissAndFinish()
            }
            return
        }

        val frame = configuration.webview?.frame
        val window = dialog.getWindow()
        val layoutParams = WindowManager.LayoutParams().apply {
            // Starts from the window's current attributes so the flags already set on it carry
            // over.
            copyFrom(window?.getAttributes())
            this.windowAnimations = R.style.QuickQuestionsAnimation
            gravity = if (lastHeight != -1 && updatePosition) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START
        }

        // Runs with the frame and both stored y offsets before the frame's sizes are read below.
        if (frame != null) FrameUtils.positionFrame(this, frame, portraitOffsetY, landscapeOffsetY)

        if (frame != null && frame.width != null) {
            // dpToPx returns null only for null input, and width was checked above. Example: 300
            // dp at density 2.75 gives 825 px, fraction dropped.
            layoutParams.width = dpToPx(frame.width)!!
            if (frame.height != null) {
                layoutParams.height = if (lastHeight != -1 && updatePosition) lastHeight else dpToPx(frame.height)!!
                // A missing x or y falls back to 0, the top-left corner under START gravity.
                layoutParams.x = dpToPx(frame.x) ?: 0
                layoutParams.y = dpToPx(frame.y) ?: 0

                window?.let {
                    it.setAttributes(layoutParams)
                    val drawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // Eight radii, an x and a y for each corner, all 20 px, on a transparent
                        // fill so only the WebView's content shows.
                        cornerRadii = FloatArray(8).apply { fill(20.0f) }
                        setColor(android.graphics.Color.TRANSPARENT)
                    }
                    it.setBackgroundDrawable(drawable)
                }

                // Called after every successful layout, rotations included, so a dialog dismissed
                // before a rotation is shown again here.
                dialog.show()
            } else {
                callback.onMinoLinDidError(TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID)))
            }
        } else {
            callback.onMinoLinDidError(TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID)))
        }
    }

    private fun attachKeyListener(dialog: Dialog, configuration: TRConfiguration?) {
        dialog.setOnKeyListener { dialogInterface, keyCode, keyEvent -> onBackKey(this, configuration, dialogInterface, keyCode, keyEvent) }
    }

    /**
     * Detaches the shared WebView from any earlier parent first so it can be added to this dialog.
     * On a recreate it returns the kept popupWebView; otherwise it builds a new one, hands it
     * through the pending message and stores it as popupWebView.
     */
    private fun initWebView(): WebView {
        detachWebView()

        if (restoreState) {
            restoreState = false
            return MinoLinSdk.sdkInstance?.popupWebView!!
        }

        val instance = MinoLinSdk.sdkInstance
        val webViewMessage = instance?.pendingMessage

        // Finishing here does not end the method: a WebView is still built, stored and returned
        // below, only without being sent through the message.
        if (webViewMessage?.obj == null) {
            RemoteLog.postEvent("TRDialogActivity.initWebView", "webViewMessage or its object is null")
            dismissAndFinish()
        }

        MinoLinSdk.sdkInstance?.let {
            val webView = WebView(this).apply {
                with(settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                }
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            if (webViewMessage?.obj != null) {
                try {
                    (webViewMessage.obj as WebView.WebViewTransport).webView = webView
                    webViewMessage.sendToTarget()
                } catch (e: Throwable) {
                    RemoteLog.postEvent("TRDialogActivity.initWebView", "webView transport failed", e)
                    dismissAndFinish()
                }
            }

            webView.webViewClient = DialogWebViewClient(this)
            it.popupWebView = webView
        }

        return MinoLinSdk.sdkInstance?.popupWebView!!
    }

    /**
     * Horizontal scrollbars stay on; vertical ones stay on only when the configuration's webview
     * scrolling equals 1. The MATCH_PARENT params make the view fill the sized dialog window.
     */
    private fun prepareWebViewLayout(webView: WebView, configuration: TRConfiguration?): ViewGroup.LayoutParams? {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        val allowScroll = configuration?.webview?.scrolling == 1
        webView.isVerticalScrollBarEnabled = configuration != null && configuration.webview != null && allowScroll
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // onWebViewTouch returns false, so the WebView still handles every touch itself.
        webView.setOnTouchListener { v, event -> onWebViewTouch(this, v, event) }

        return webView.layoutParams
    }

    /**
     * Each text falls back to null when any link in the configuration chain is missing.
     */
    private fun showAbandonDialog(configuration: TRConfiguration?) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(configuration?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(configuration?.navigationBar?.abandonNavItem?.abandonModal?.message)

        builder.setPositiveButton(configuration?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { dialog: DialogInterface, which: Int -> onAbandonConfirm(dialog, which) }

        builder.setNegativeButton(configuration?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialog: DialogInterface, which: Int -> onAbandonCancel(this, dialog, which)  }

        val dialog = builder.create()
        dialog.show()

        val navigationBar = configuration?.navigationBar
        // Set after show so the alert's window exists; a string that parseColor rejects is caught
        // and logged only at DEBUG level.
        if (configuration != null && navigationBar != null) {
            try {
                dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.parseColor(navigationBar.backgroundColor)))
            } catch (ex: Exception) {
                val message = "showAbandonDialog() could not set background drawable: $ex"
                if (LogSettings.logLevel == LogLevel.DEBUG) {
                    Log.e("[TR] TRLog_DA", message, null)
                }
            }
        }
    }

    internal fun dismissAndFinish() {
        // Guards against a failure in onCreate before createDialog assigned the dialog. cancel
        // rather than dismiss makes the cancel listener send closeDialog().
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
        }
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        try {
            ActivityUtils.allowShowFromLockscreen("TRLog_DA", this)

            if (bundle != null) {
                // A saved bundle marks a recreate, so initWebView reuses the kept WebView.
                restoreState = bundle.getBoolean("restore", false)
            }

            errorCallback = TRErrorCallback { logErrorCallback(it) }

            val callback = MinoLinSdk.sdkInstance?.placementErrorCallback
            if (callback != null) {
                errorCallback = callback
            }

            // Both configurations come from the intent extras as JSON strings; a missing key
            // leaves that orientation null, and a malformed string throws into the catch below.
            val bundlePortrait = intent.extras
            if (bundlePortrait != null) {
                val configStrPortrait = bundlePortrait.getString("portraitConfiguration")
                if (configStrPortrait != null) {
                    portraitConfiguration = json.decodeFromString(TRConfiguration.serializer(), configStrPortrait)
                }
            }

            val bundleLandscape = intent.extras
            if (bundleLandscape != null) {
                val configStrLandscape = bundleLandscape.getString("landscapeConfiguration")
                if (configStrLandscape != null) {
                    landscapeConfiguration = json.decodeFromString(TRConfiguration.serializer(), configStrLandscape)
                }
            }

            portraitOffsetY = portraitConfiguration?.webview?.frame?.y ?: 0.0f

            landscapeOffsetY = landscapeConfiguration?.webview?.frame?.y ?: 0.0f

            // Uses system display metrics, and a square screen counts as portrait. Example: 1080
            // wide by 2400 high picks the portrait configuration.
            val isPortrait = Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels
            val configuration = if (isPortrait) portraitConfiguration else landscapeConfiguration
            createDialog(errorCallback, configuration)

            val frameLayout = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            setContentView(frameLayout)
            // The full-screen layout behind the dialog starts finishing the activity on touch only
            // after 2000 ms.
            frameLayout.postDelayed({ setFrameTouchDismiss(this, frameLayout) }, 2000L)

            MinoLinSdk.webViewType = WebViewTypeOpen.INTERSTITIAL
        } catch (e: Throwable) {
            RemoteLog.postEvent("TRDialogActivity.onCreate", "Exception occurred: ", e)
            dismissAndFinish()
            return
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isPortrait = Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels

        if (isPortrait) {
            configureWindow(dialog, portraitConfiguration, errorCallback, true)
        } else {
            // On API 33 exactly, a showing dialog is dismissed before the landscape layout, and
            // configureWindow shows it again; dismiss, unlike cancel, does not send closeDialog().
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                if (this::dialog.isInitialized && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            configureWindow(dialog, landscapeConfiguration, errorCallback, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Back in front, the state saved on the way to the background no longer marks a recreate.
        restoreState = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        }

        // Without a shared popup WebView there is nothing to show, so the activity finishes.
        if (MinoLinSdk.sdkInstance?.popupWebView != null) {
            return
        }

        if (LogSettings.logLevel == LogLevel.DEBUG) {
            Log.e("[TR] TRLog_DA", "onResume() orchestrator null.  exit survey wall.", null)
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // On a recreate, dismiss skips the cancel listener, so the web content is not told to
        // close and the configurations are kept.
        if (this::dialog.isInitialized && dialog.isShowing) {
            if (restoreState) dialog.dismiss() else dialog.cancel()
        }

        // Detached in both cases so the view can be added to the next dialog or freed; it is
        // destroyed and cleared only when this is not a recreate.
        detachWebView()

        if (!restoreState) {
            val instance = MinoLinSdk.sdkInstance
            if (instance != null && instance.popupWebView != null) {
                try {
                    instance.popupWebView?.destroy()
                } catch (e: Exception) {
                    // the web view could not be destroyed; it is released below anyway
                }
            }
            MinoLinSdk.sdkInstance?.popupWebView = null
        }

        // Reset on every destroy, recreates included; onCreate sets it to INTERSTITIAL again.
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        // Marks the shutdown as a recreate, until the activity resumes. onDestroy then keeps the
        // shared popup WebView, and the next initWebView reuses it instead of building a new one.
        outState.putBoolean("restore", true)
        restoreState = true
    }

    companion object {
        private var openCount = 0

        private fun noOpErrorCallback(it: TRError) {}

        private fun logErrorCallback(it: TRError) {}

        private fun setFrameTouchDismiss(activity: TRDialogActivity, frameLayout: FrameLayout) {
            // The callback runs 2000 ms after posting, by which time the activity may already be
            // gone.
            if (activity.isDestroyed) {
                return
            }
            frameLayout.setOnTouchListener { v, event -> frameTouchDismiss(frameLayout, activity, v, event) }
        }

        private fun frameTouchDismiss(frameLayout: FrameLayout, activity: TRDialogActivity, v: View, event: MotionEvent): Boolean {
            // Removes itself so one touch finishes the activity once; returning false leaves the
            // touch unconsumed.
            frameLayout.setOnTouchListener(null)
            activity.finish()
            return false
        }

        private fun onDialogCancel(activity: TRDialogActivity, di: DialogInterface) {
            MinoLinSdk.sdkInstance?.evaluateOnMain("closeDialog()")
            activity.portraitConfiguration = null
            activity.landscapeConfiguration = null
        }

        private fun onBackKey(activity: TRDialogActivity, configuration: TRConfiguration?, dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
            // Acts only on the key's release, and consumes the back key so the dialog's default
            // cancel does not also run.
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                if (activity.backButtonState == DoneState.INSTANCE) {
                    // dismissAndFinish cancels the dialog, whose listener already evaluates
                    // closeDialog(), then the call below evaluates it again.
                    activity.dismissAndFinish()

                    MinoLinSdk.sdkInstance?.evaluateOnMain("closeDialog()")
                } else {
                    activity.showAbandonDialog(configuration)
                }
                return true
            }
            return false
        }

        private fun onWebViewTouch(activity: TRDialogActivity, v: View, event: MotionEvent): Boolean {
            val instance = MinoLinSdk.sdkInstance
            // Only ACTION_DOWN starts a health check, once per gesture, with a
            // DialogActivityTouchHandler for the touched view.
            if (event.action == MotionEvent.ACTION_DOWN && instance != null) {
                instance.checkOrcaHealth(DialogActivityTouchHandler(v, activity, instance))
            }
            return false
        }

        private fun onAbandonConfirm(dialog: DialogInterface, which: Int) {
            val instance = MinoLinSdk.sdkInstance ?: return
            // Does nothing when the SDK instance is gone.
            instance.evaluateOnMain("abandonSurvey()")
        }

        private fun onAbandonCancel(activity: TRDialogActivity, dialog: DialogInterface, which: Int) {
            // Declining the abandon prompt closes only the alert, and the survey goes on.
            dialog.dismiss()
        }

        internal fun dpToPx(f: Float?): Int? {
            // Multiplies by the system density and truncates toward zero; null in gives null out.
            // Example: 10.5 dp at density 3 gives 31.5, then 31.
            return f?.times(Resources.getSystem().displayMetrics.density)?.toInt()
        }

        private fun detachWebView() {
            val instance = MinoLinSdk.sdkInstance
            if (instance == null) return
            val webView = instance.popupWebView
            if (webView == null) return

            // A WebView with no parent makes the cast throw, and the catch leaves it as is.
            try {
                (webView.parent as ViewGroup).removeView(webView)
            } catch (e: Exception) {
                // the web view has no parent to detach from
            }
        }
    }
}
