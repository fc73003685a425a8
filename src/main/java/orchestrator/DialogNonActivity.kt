/*
 * Presents a popup WebView in a Dialog on top of a host activity that is held weakly, and drives
 * it from that activity's lifecycle callbacks. onCreate records the host and picks the portrait or
 * landscape configuration by comparing screen height and width. It then calls createDialog, which
 * gets the SDK's shared popupWebView, wires key and touch listeners, and sizes and shows the
 * window through showDialog. onConfigurationChanged dismisses the same dialog and shows it again
 * with the other orientation's configuration. onDestroy either keeps the web view for a restoring
 * host or destroys it and invokes onFinished, and caught failures and invalid configurations
 * mostly end in cancelAndHide.
 */
package orchestrator

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import app.bridge.FinishCallback
import app.bridge.MinoLinSdk
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRError
import app.diagnostics.LogSettings
import app.diagnostics.RemoteLog
import app.error.ErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.state.BackButtonState
import app.state.DoneState
import app.state.LogLevel
import java.lang.ref.WeakReference

/**
 * Shows the survey web view in a dialog on top of a host activity.
 *
 * [onFinished] is invoked when the host activity is destroyed without a pending restore.
 */
internal class DialogNonActivity(
    private val onFinished: FinishCallback
) {

    /**
     * Assigned only in createDialog, and every call builds a fresh Dialog; cancelAndHide,
     * onDestroy and the first dismiss in onConfigurationChanged guard with ::dialog.isInitialized
     * before touching it.
     */
    lateinit var dialog: Dialog
    /**
     * -1 means no saved height. When it is set and showDialog runs for an orientation change, it
     * replaces the configured height and anchors the window at BOTTOM|START instead of TOP|START.
     */
    var savedHeight: Int = -1
    /**
     * Reset to DoneState.INSTANCE in createDialog. The back key closes the dialog only in that
     * state and otherwise asks through showAbandonDialog.
     */
    lateinit var backButtonState: BackButtonState

    // Orientation-dependent configurations
    var portraitConfiguration: TRConfiguration? = null
    /**
     * Chosen by onCreate and onConfigurationChanged from the current screen shape. Both are set to
     * null by the dialog's cancel listener, so a later onCreate after a cancel passes a null
     * configuration and takes the invalid-placement path.
     */
    var landscapeConfiguration: TRConfiguration? = null

    /**
     * Passed as both offset arguments to FrameUtils.positionFrame in showDialog.
     */
    var offsetY: Float = 0f

    /**
     * Errors are discarded until onCreate replaces this callback.
     */
    var errorCallback: TRErrorCallback = TRErrorCallback { ignoreError(it) }
    var active: Boolean = true
    /**
     * Read from the "restore" key of the saved bundle in onCreate. getOrCreateWebView resets it to
     * false when it reuses the existing web view, and onDestroy reads it to choose dismiss over
     * cancel and to keep the web view and presenter.
     */
    var restoreState: Boolean = false
    var lastState: String = ""

    /**
     * Weak, so this object does not keep the host activity reachable. currentActivity() is null
     * before onCreate and after the activity is collected.
     */
    var activityRef: WeakReference<Activity>? = null

    fun currentActivity(): Activity? = activityRef?.get()

    // -----------------------------------------------------------------------
    // Dialog setup
    // -----------------------------------------------------------------------

    fun createDialog(errCallback: TRErrorCallback, config: TRConfiguration?) {
        // Without a live host activity nothing is created, and no error is reported.
        val act = currentActivity() ?: return
        try {
            dialog = Dialog(act)

            val webView: WebView = getOrCreateWebView()

            backButtonState = DoneState.INSTANCE

            // Hands this presenter and the newly built dialog to the SDK instance's
            // onRestartCallback.
            MinoLinSdk.sdkInstance?.onRestartCallback = DialogBinding(this, dialog)

            setKeyListener(dialog, config)

            val layoutParams = buildLayoutParams(webView, config)
            dialog.addContentView(webView, layoutParams)
        } catch (e: Throwable) {
            RemoteLog.postEvent("TRDialogNonActivity.createDialog", "Exception occurred: ", e, null)
            cancelAndHide()
            return
        }

        // With a null config, showDialog returns early here because isOrientationChange is false;
        // the null case is reported below at the config check.
        showDialog(dialog, config, errCallback, false)
        // Touches outside cancel the dialog only when allowsTouchPassthrough is exactly 1; a null
        // config or view gives false.
        dialog.setCanceledOnTouchOutside(config?.view?.allowsTouchPassthrough == 1)

        // Runs on every cancel: back key via cancelAndHide, a touch outside, or onDestroy without
        // restore. It tells the page to close and forgets both orientation configurations;
        // dismiss() does not trigger it.
        dialog.setOnCancelListener {
            MinoLinSdk.sdkInstance?.evaluateOnMain(JS_CLOSE)
            portraitConfiguration = null
            landscapeConfiguration = null
        }

        if (config == null) {
            MinoLinSdk.sdkInstance?.evaluateOnMain(JS_CLOSE)
            errCallback.onMinoLinDidError(
                TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID))
            )
            cancelAndHide()
            return
        }

        val window = dialog.window
        if (window != null) {
            window.setWindowAnimations(R.style.DialogAnimation)
            // A missing view or alpha gives a dim amount of 0, which means no dimming behind the
            // dialog. The DialogAnimation style is set after showDialog, so it replaces the
            // QuickQuestionsAnimation applied there.
            val alpha = (config.view?.alpha ?: 0f)
            window.setDimAmount(alpha)
        }
    }

    /**
     * Sizes and positions the dialog window from the configuration's webview frame and shows it. A
     * frame without width or height reports an invalid placement but leaves the dialog hidden
     * without calling cancelAndHide.
     */
    fun showDialog(
        localDialog: Dialog,
        mConfiguration: TRConfiguration?,
        errCallback: TRErrorCallback,
        isOrientationChange: Boolean
    ) {
        if (mConfiguration == null) {
            // A null config is handled here only on rotation; on first creation createDialog
            // reports it after this returns.
            if (isOrientationChange) {
                MinoLinSdk.sdkInstance?.evaluateOnMain(JS_CLOSE)
                errCallback.onMinoLinDidError(
                    TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID))
                )
                cancelAndHide()
            }
            return
        }

        val layoutInfo = mConfiguration.webview?.frame
        val window = localDialog.window
        val params = WindowManager.LayoutParams()
        // Starts from the window's current attributes so that settings not overwritten below are
        // kept.
        params.copyFrom(window?.attributes)
        params.windowAnimations = R.style.QuickQuestionsAnimation

        val gravityFlag = if (savedHeight != -1 && isOrientationChange) {
            Gravity.BOTTOM or Gravity.START
        } else {
            Gravity.TOP or Gravity.START
        }
        params.gravity = gravityFlag

        val currentActivity = currentActivity()
        if (currentActivity != null && layoutInfo != null) {
            FrameUtils.positionFrame(currentActivity, layoutInfo, offsetY, offsetY)
        }

        val width = layoutInfo?.width
        if (width != null) {
            // Width and height are converted from dp using system density. For example, 320 dp at
            // density 2.75 gives 880 px; the !! cannot fail because the argument is non-null.
            params.width = dpToPx(width)!!

            val height = layoutInfo.height
            if (height != null) {
                params.height = if (savedHeight != -1 && isOrientationChange) savedHeight else dpToPx(height)!!
                // A missing x or y places the window at offset 0 on that axis.
                params.x = dpToPx(layoutInfo.x) ?: 0
                params.y = dpToPx(layoutInfo.y) ?: 0

                window?.let {
                    it.attributes = params
                    val background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // Eight entries are an x and y radius for each of the four corners, so
                        // every corner is rounded by 20 px.
                        cornerRadii = FloatArray(8) { 20f }
                        setColor(Color.TRANSPARENT)
                    }
                    it.setBackgroundDrawable(background)
                }

                // The dialog is shown only when both width and height are present.
                localDialog.show()
                logMessage("dialog.show()")
            } else {
                errCallback.onMinoLinDidError(
                    TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID))
                )
            }
        } else {
            errCallback.onMinoLinDidError(
                TRError(ERROR_CODE_INTERNAL, ErrorMessages.getErrorMessage(ERROR_PLACEMENT_INVALID))
            )
        }
    }

    /**
     * The configuration is captured when the listener is installed, so showAbandonDialog uses the
     * config passed to createDialog even after a rotation. Consuming the back key's ACTION_UP
     * stops the dialog's own back handling; every other event returns false and passes on.
     */
    fun setKeyListener(localDialog: Dialog, mConfiguration: TRConfiguration?) {
        localDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (backButtonState == DoneState.INSTANCE) {
                    cancelAndHide()
                    MinoLinSdk.sdkInstance?.evaluateOnMain(JS_CLOSE)
                } else {
                    showAbandonDialog(mConfiguration)
                }
                true
            } else {
                false
            }
        }
    }

    fun getOrCreateWebView(): WebView {
        // The shared view may still belong to an earlier dialog, and a View with a parent cannot
        // be added to another one.
        detachWebView()
        if (restoreState) {
            restoreState = false
            // Reuses the view kept by a restoring host and consumes the flag. A null popupWebView
            // throws here, which createDialog catches.
            return MinoLinSdk.sdkInstance?.popupWebView!!
        }

        // Expected to be the standard onCreateWindow message whose obj is a
        // WebView.WebViewTransport. Setting its webView and sending it delivers the new view to
        // the page that opened the window.
        val webViewMessage = MinoLinSdk.sdkInstance?.pendingMessage

        if (webViewMessage == null || webViewMessage.obj == null) {
            RemoteLog.postEvent(
                "TRDialogNonActivity.initWebView",
                "webViewMessage or its object is null",
                null
            )
            // Execution continues after this call, so a new WebView is still built and stored
            // below.
            cancelAndHide()
        }

        val currentContext = currentActivity()
        val sdk = MinoLinSdk.sdkInstance

        // Without an activity or SDK instance, no view is built and the return below yields the
        // existing popupWebView or throws.
        if (currentContext != null && sdk != null) {
            val webView = WebView(currentContext)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(Color.TRANSPARENT)

            if (webViewMessage != null && webViewMessage.obj != null) {
                try {
                    (webViewMessage.obj as WebView.WebViewTransport).webView = webView
                    webViewMessage.sendToTarget()
                } catch (e: Throwable) {
                    RemoteLog.postEvent("TRDialogNonActivity.initWebView", "webView transport failed", e, null)
                    cancelAndHide()
                }
            }

            webView.webViewClient = DialogNonActivityWebViewClient(this)
            // Stored on the SDK so that detachWebView, onDestroy and a later restore find the same
            // view.
            sdk.popupWebView = webView
        }

        return MinoLinSdk.sdkInstance?.popupWebView!!
    }

    fun buildLayoutParams(webView: WebView, mConfiguration: TRConfiguration?): ViewGroup.LayoutParams {
        // Horizontal scrollbars stay enabled; only the vertical one follows the configuration's
        // scrolling flag, which enables it only when that flag is exactly 1.
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        val scrollingEnabled = mConfiguration?.webview?.scrolling == 1
        webView.isVerticalScrollBarEnabled = scrollingEnabled

        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Each ACTION_DOWN asks the SDK to run checkOrcaHealth with a
        // DialogNonActivityTouchHandler. Returning false lets the WebView handle the touch
        // normally.
        webView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val sdk = MinoLinSdk.sdkInstance
                if (sdk != null) {
                    sdk.checkOrcaHealth(DialogNonActivityTouchHandler(view, this, sdk))
                }
            }
            false
        }

        return webView.layoutParams
    }

    fun showAbandonDialog(mConfiguration: TRConfiguration?) {
        val act = currentActivity() ?: return
        val builder = AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog)

        // The title, message and button labels all come from navigationBar.abandonNavItem; null
        // values leave that part out.
        builder.setTitle(mConfiguration?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(mConfiguration?.navigationBar?.abandonNavItem?.abandonModal?.message)

        // Confirming runs abandonSurvey() in the page; dismissing closes only this confirmation
        // and leaves the survey dialog open.
        builder.setPositiveButton(mConfiguration?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { _, _ ->
            MinoLinSdk.sdkInstance?.evaluateOnMain("abandonSurvey()")
        }
        builder.setNegativeButton(mConfiguration?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val abandonDialog = builder.create()
        abandonDialog.show()

        mConfiguration?.navigationBar?.let {
            try {
                // The background is applied after show(), and an unparsable backgroundColor is
                // only logged at DEBUG level.
                abandonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(it.backgroundColor)))
            } catch (e: Exception) {
                val message = "showAbandonDialog() could not set background drawable: $e"
                if (LogSettings.logLevel == LogLevel.DEBUG) {
                    Log.e("[TR] TRLog_NDA", message, null)
                }
            }
        }
    }

    /**
     * Cancelling fires the cancel listener, so closeDialog() runs and both configs are cleared.
     * The host is finished in a coroutine on the main dispatcher even when no dialog was ever
     * created, and the activity is looked up when that coroutine runs.
     */
    fun cancelAndHide() {
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
            logMessage("cancel dialog and invisible activity")
        }
        CoroutineScope(Dispatchers.Main).launch {
            currentActivity()?.finish()
        }
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        try {
            // Ignore another activity unless it restores the dialog
            val current = currentActivity()
            // If activity A is the live host and B is created with no "restore" key in its bundle,
            // B is ignored and A stays attached.
            if (current != null && current != activity && !(savedInstanceState != null && savedInstanceState.containsKey("restore"))) {
                return
            }
            activityRef = WeakReference(activity)

            if (savedInstanceState != null) {
                restoreState = savedInstanceState.getBoolean("restore", false)
            }

            logMessage(
                "onCreate sdkState: ${MinoLinSdk.stateHolder.state}  orcaWebView: ${MinoLinSdk.sdkInstance?.orcaWebView}  " +
                "webViewMessage: ${MinoLinSdk.sdkInstance?.pendingMessage?.what}  ${MinoLinSdk.sdkInstance?.pendingMessage?.arg1}  " +
                "${MinoLinSdk.sdkInstance?.pendingMessage?.arg2}  ${MinoLinSdk.sdkInstance?.pendingMessage?.obj} "
            )

            // Initialize error callback
            errorCallback = TRErrorCallback { trError ->
                logError(trError)
            }

            // A placement error callback on the SDK instance takes precedence over the local one.
            MinoLinSdk.sdkInstance?.placementErrorCallback?.let { errorCallback = it }

            if (currentActivity() != null) {
                // Uses system display metrics; height >= width counts as portrait, so a square
                // screen and a 1080x2400 screen both pick portraitConfiguration.
                val isPortrait = android.content.res.Resources.getSystem().displayMetrics.heightPixels >= android.content.res.Resources.getSystem().displayMetrics.widthPixels
                val config = if (isPortrait) portraitConfiguration else landscapeConfiguration
                createDialog(errorCallback, config)
            }

            MinoLinSdk.webViewType = WebViewTypeOpen.INTERSTITIAL
        } catch (e: Throwable) {
            RemoteLog.postEvent("TRDialogNonActivity.onCreate", "Exception occurred: ", e, null)
            cancelAndHide()
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        if (::dialog.isInitialized && dialog.isShowing) {
            // dismiss() rather than cancel(), so the cancel listener does not clear the
            // configurations or send closeDialog() before the re-show.
            dialog.dismiss()
        }
        logMessage("onConfigurationChanged new -> ${newConfig.orientation}")

        if (currentActivity() != null) {
            val isPortrait = android.content.res.Resources.getSystem().displayMetrics.heightPixels >= android.content.res.Resources.getSystem().displayMetrics.widthPixels
            if (isPortrait) {
                // With isOrientationChange true, a null configuration here sends closeDialog(),
                // reports an error and calls cancelAndHide.
                showDialog(dialog, portraitConfiguration, errorCallback, isOrientationChange = true)
            } else {
                // Only on API 33, landscape dismisses again if the dialog is still showing at this
                // point.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU && ::dialog.isInitialized && dialog.isShowing) {
                    dialog.dismiss()
                }
                showDialog(dialog, landscapeConfiguration, errorCallback, isOrientationChange = true)
            }
        }
    }

    fun onDestroy(activity: Activity) {
        val current = currentActivity()
        // Destruction of any activity other than the current host skips the dialog and web view
        // cleanup.
        if (current != null && current == activity) {
            logMessage("onDestroy() restore state: $restoreState")

            if (::dialog.isInitialized && dialog.isShowing) {
                logMessage("onDestroy dialog was showing, cancel")
                if (restoreState) {
                    // When restoring, dismiss avoids the cancel listener so the configurations
                    // survive for the recreated host.
                    dialog.dismiss()
                } else {
                    dialog.cancel()
                }
            }

            detachWebView()

            if (!restoreState) {
                // Without restore, the shared web view is destroyed and cleared so the next
                // createDialog builds a new one, then the owner is notified.
                MinoLinSdk.sdkInstance?.popupWebView?.let { webView ->
                    try {
                        webView.destroy()
                        logMessage("destroyWebView(). destroyed webView")
                    } catch (e: Exception) {
                        logMessage("destroyWebView(). did not destroy webView: $e")
                    }
                }
                MinoLinSdk.sdkInstance?.popupWebView = null
                onFinished.invoke()
            }
        }

        // These resets run for any destroyed activity, even one that is not the current host; a
        // host that restores keeps the presenter for its recreated activity.
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
        if (!restoreState) MinoLinSdk.presenter = null
    }

    // -----------------------------------------------------------------------
    // Inner helpers
    // -----------------------------------------------------------------------

    fun detachWebView() {
        MinoLinSdk.sdkInstance?.popupWebView?.let {
            try {
                (it.parent as ViewGroup).removeView(it)
                logMessage("detachWebView(). removed global webView from parent")
            } catch (e: Exception) {
                logMessage("detachWebView(). global webView does not have parent (ok)")
            }
        }
    }

    fun dpToPx(dp: Float?): Int? {
        // System density, not the activity's. The result truncates toward zero, e.g. 1.5 dp at
        // density 3.0 gives 4.5 and then 4, and a null input returns null.
        val scale = android.content.res.Resources.getSystem().displayMetrics.density
        return dp?.let { (it * scale).toInt() }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logMessage(msg: String) {
        // Debug logging produces no output.
    }

    /**
     * Routes to logMessage, which writes nothing, so onCreate's default error callback also drops
     * errors.
     */
    private val logError: (TRError) -> Unit = { trError ->
        logMessage("error: $trError")
    }

    private fun ignoreError(@Suppress("UNUSED_PARAMETER") it: TRError) {
        // ignore error
    }
}

/**
 * Used as the TRError code for every invalid-placement report here, with ERROR_PLACEMENT_INVALID
 * as the key passed to ErrorMessages.getErrorMessage.
 */
internal const val ERROR_CODE_INTERNAL = 3000
internal const val ERROR_PLACEMENT_INVALID = 9

/**
 * Evaluated through evaluateOnMain on the back key in DoneState, on every dialog cancel and on
 * each invalid-configuration path. A back press therefore sends it twice: once from the cancel
 * listener and once directly.
 */
internal const val JS_CLOSE = "closeDialog()"
