/*
 * Owns the orca WebView and drives its lifecycle. Construction calls initialize(0), which builds
 * and configures the view; loadOrcaUrl then assembles the URL on the IO dispatcher and hands
 * loading to the main thread. Scripts reach orca through evaluateOnMain, and orca answers through
 * the TRJSInterface registered as "Android", whose handlers get this instance. restart sets
 * restartPending and starts a timer; InitPayloadHandler drains pendingTransactions under a lock on
 * this object, and the timer marks initialization failed if restartPending is still set when it
 * fires.
 */
package orchestrator

import android.content.Context
import android.os.Message
import android.webkit.WebSettings
import android.webkit.WebView
import app.bridge.DefaultPresentationCallback
import app.bridge.MinoLinSdk
import app.diagnostics.NetworkUtils
import app.diagnostics.RemoteLog
import app.diagnostics.TimerRegistry
import app.error.ErrorMessages
import app.params.ParameterStorage
import app.state.BackButtonState
import app.state.IdleState
import app.state.InitState
import app.state.InitStateHolder
import app.state.LogMode
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.callback.TRJSInterface
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.LinkedList

internal class SdkOrchestrator(
    val apiToken: String,
    var userIdentifier: String?,
    val applicationContext: Context,
    var presentationCallback: DefaultPresentationCallback,
    var rewardCallback: TRRewardCallback?,
    var sdkReadyCallback: TRSdkReadyCallback?,
    var errorCallback: TRErrorCallback,
    var qqDataCallback: TRQQDataCallback?,
    val manualInit: Boolean,
    val sdkStateHolder: InitStateHolder,
) {
    var contentCallback: TRContentCallback? = null

    var orcaWebView: WebView? = null
    var fallbackWebView: WebView? = null
    var popupWebView: WebView? = null
    var jsInterface: TRJSInterface? = null

    // Error callbacks for showContentForPlacement and sendUserAttributes
    var placementErrorCallback: TRErrorCallback? = null
    var userAttributesErrorCallback: TRErrorCallback? = null

    // true while an orca restart is in progress
    var restartPending = false
    /**
     * Guarded by synchronized on the orchestrator where InitPayloadHandler drains it, since
     * LinkedList itself is not synchronized.
     */
    val pendingTransactions = LinkedList<PendingTransaction>()
    var onRestartCallback: ((status: BackButtonState) -> Unit)? = null
    @JvmField var pendingMessage: Message? = null

    val stateForwarder = StateForwarder(this)
    val contentCallbackForwarder = ContentCallbackForwarder(this)
    val initPayloadHandler = InitPayloadHandler(this)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs after
     * the forwarders and handler above exist. Placed earlier, it would hand uninitialized handlers
     * to TRJSInterface.
     */
    init {
        initialize(0)
    }

    fun restart() {

        // Without a connection the restart is skipped entirely: no timer starts, and
        // restartPending and the status keep their current values.
        if (!NetworkUtils.isInternetConnected(applicationContext)) {
            return
        }

        // The expiry check reads restartPending, so it reports failure only if InitPayloadHandler
        // has not already cleared the flag and cancelled this timer.
        TimerRegistry.startTimer("restartTimer") {
            // runs when the restart timer expires
            if(restartPending) {
                restartPending = false
                sdkStateHolder.status = InitState.initialization_failed
                RemoteLog.postEvent(
                    "TROrchestrator.startRestartTimer",
                    "orca restart timed out",
                    null,
                    "orca_revive",
                    "revive_failure",
                    null
                )
            }
        }

        MinoLinSdk.tagReported = false
        // mark as restarting; the restart timer fails the restart if it does not finish in time
        sdkStateHolder.status = InitState.initializing
        restartPending = true
        // notify the caller that the sdk is idle again
        onRestartCallback?.invoke(IdleState.INSTANCE)
        // reset the restart callback on the current instance
        MinoLinSdk.sdkInstance?.onRestartCallback = null
        // and the pending message
        MinoLinSdk.sdkInstance?.pendingMessage = null

        // reload orca, reusing the existing web view if there is one
        if (orcaWebView != null) {
            // An existing view keeps its settings and JS interface, so only the URL is reloaded
            // with is_revive=1. Without a view, initialize(1) builds and configures a new one
            // first.
            CoroutineScope(Dispatchers.IO).launch {
                loadOrcaUrl(1)
            }
        } else {
            initialize(1)
        }

    }

    /**
     * reviveFlag becomes the is_revive URL parameter: 0 from the constructor, 1 from restart, and
     * null by default, which the string template writes as the text null.
     */
    fun initialize(reviveFlag: Int? = null) {
        try {
            orcaWebView = WebView(applicationContext)

            configureWebView(orcaWebView!!)

            CoroutineScope(Dispatchers.IO).launch {
                loadOrcaUrl(reviveFlag)
            }
        } catch (exception: Throwable) {
            // Any throwable, such as a failure constructing the WebView, ends initialization. A
            // pending restart is abandoned, the status becomes initialization_failed and the error
            // callback gets code 1002.
            restartPending = false
            sdkStateHolder.status = InitState.initialization_failed
            RemoteLog.postEvent(
                "TROrchestrator.initialize",
                "Failed to initialize: ${exception.message}",
                null
            )
            errorCallback.onMinoLinDidError(TRError(1002, ErrorMessages.getErrorMessage(3)))
        }
    }

    fun configureWebView(orcaWebView: WebView) {
        orcaWebView.settings.javaScriptEnabled = true
        orcaWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Multiple-window support together with automatic window opening routes window.open calls
        // from orca to the WebChromeClient set below, through its onCreateWindow.
        orcaWebView.settings.setSupportMultipleWindows(true)
        orcaWebView.settings.domStorageEnabled = true
        orcaWebView.settings.javaScriptCanOpenWindowsAutomatically = true

        jsInterface = TRJSInterface(
            rewardCallback,
            presentationCallback,
            contentCallbackForwarder,
            stateForwarder,
            initPayloadHandler,
            errorCallback,
            qqDataCallback,
        )

        // Exposes the interface to orca's JavaScript as the global Android object. It takes effect
        // on the next page load, which comes after this method because initialize calls
        // loadOrcaUrl only after configuring.
        orcaWebView.addJavascriptInterface(jsInterface!!, "Android")
        this.orcaWebView?.webViewClient = OrcaWebViewClient(this)
        this.orcaWebView?.webChromeClient = WebChromeHandler(this)
    }

    fun checkOrcaHealth(onOrcaIsOk: (ok: Boolean, message: String) -> Unit) {
        val view = orcaWebView
        if (view == null) {
            onOrcaIsOk(false, "orcaWebView null")
            return
        }

        // Query orca JS at runtime
        view.evaluateJavascript("typeof window.appDidBecomeActive") { result ->
            onOrcaHealthResult(onOrcaIsOk, result)
        }
    }

    /** Evaluates [message] in orca on the main thread. */
    fun evaluateOnMain(message: String, callback: ((String?) -> Unit)? = null) {
        // Each call starts its own coroutine on the main dispatcher, so WebView access stays on
        // the UI thread even when the caller runs on IO. The third argument is true here, while
        // queued transactions retried after a restart pass false.
        CoroutineScope(Dispatchers.Main).launch(
            block = JsEvaluationTask(this@SdkOrchestrator, message, true, callback)
        )
    }

    /** Forwards [errorDetail] to orca via captureSdkEvent(eventType, 4, json, sendToRemote). */
    fun captureSdkEvent(errorDetail: SdkEventDetail, eventType: LogMode, sendToRemote: Boolean) {
        try {
            // The JSON is embedded in the script as a string literal, which JSONObject.quote
            // writes, so orca reads the JSON as it was built.
            val json = JSONObject(mapOf("message" to errorDetail.message, "class_name" to errorDetail.className)).toString()
            // For a message hi, quote turns the JSON {"message":"hi",...} into the literal
            // "{\"message\":\"hi\",...}".
            val escaped = JSONObject.quote(json)
            val js = "captureSdkEvent(${eventType.ordinal}, 4, $escaped, $sendToRemote)"
            evaluateOnMain(js)
        } catch (_: Exception) { /* swallow */ }
    }

    /**
     * Builds the orca URL (api_token, user_identifier and the stored parameters follow the '#')
     * and loads it on the main thread.
     */
    suspend fun loadOrcaUrl(reviveFlag: Int? = null) {
        // Keep ParameterStorage in sync with current SDK init params
        ParameterStorage.initialize(applicationContext)
        ParameterStorage.setCredentials(applicationContext, apiToken, userIdentifier)

        // Any failure reading the preference counts as false, so the production URL is used with
        // no env parameter.
        val loadQA = try {
            applicationContext.getSharedPreferences("tap-rewards-load-hoth-environment", Context.MODE_PRIVATE)
                .getBoolean("tap-rewards-load-hoth-environment", false)
        } catch (_: Throwable) { false }

        val trManualInit = if (manualInit) 1 else 0
        // Current time in units of 10 seconds; for example, 25,000 ms gives 2, so t changes at
        // most once every 10 seconds.
        val t = System.currentTimeMillis() / 10000
        val initTimestamp = System.currentTimeMillis()
        val env = if (loadQA) "&env=hoth" else ""
        val baseUrl = if (loadQA) "https://sdk-orchestrator-hoth.example" else "https://sdk-orchestrator.example"
        val orcaUrl = "$baseUrl/?t=$t/#?api_token=$apiToken&user_identifier=$userIdentifier"+
                "&manual_init=$trManualInit$env&is_revive=$reviveFlag&init_timestamp=$initTimestamp" +
                parameterStorageParams()
        // OrcaUrlLoader runs as the block on the main dispatcher, because the WebView must load on
        // the UI thread while the URL is built on IO.
        withContext(Dispatchers.Main, OrcaUrlLoader(this@SdkOrchestrator, orcaUrl))
    }

    private fun parameterStorageParams(): String {
        val builder = StringBuilder(4096)
        try {
            for (key in ParameterStorage.params.keys) {
                // Both already appear at the start of the URL fragment from apiToken and
                // userIdentifier, so they are skipped to avoid duplicates.
                if (key == "user_identifier" || key == "api_token") continue
                val value = ParameterStorage.params[key]
                builder.append("&").append(key).append("=").append(value)
            }
        } catch (e: Throwable) {
            RemoteLog.postEvent(
                "ParameterStorage",
                "failed-100",
                e,
                null
            )
        }
        return builder.toString()
    }

    companion object {
        private fun onOrcaHealthResult(
            onOrcaIsOk: (ok: Boolean, message: String) -> Unit,
            result: String
        ) {
            // evaluateJavascript returns the typeof result as a JSON string such as "function". If
            // appDidBecomeActive is missing, it yields "undefined", which marks orca unhealthy.
            val isOk = !result.contains("undefined")
            val errorMessage =
                if (!isOk)
                    "failed orca health-check"
                else
                    ""

            onOrcaIsOk(isOk, errorMessage)
        }

        fun reportFailedEvaluation(
            orchestrator: SdkOrchestrator,
            message: String,
            callback: ((String) -> Unit)?,
            isRetry: Boolean
        ) {
            // Only placement and user-attribute messages, matched by their JS function prefix,
            // notify a caller, and both get error 1002. Any other message produces no callback.
            when {
                message.startsWith("showContentForPlacement") -> orchestrator.placementErrorCallback?.onMinoLinDidError(TRError(1002, "Service unavailable"))
                message.startsWith("sendUserAttributes") -> if (orchestrator.userAttributesErrorCallback != null) orchestrator.userAttributesErrorCallback?.onMinoLinDidError(TRError(1002, "Service unavailable"))
                else -> {
                    /* nothing */
                }
            }
            // isRetry true suppresses the remote log, as on the restart drain path. false logs a
            // failed second attempt with the current status.
            if (!isRetry)
                RemoteLog.postEvent(
                    "TROrchestrator.evaluateJavascript",
                    "2nd attempt failed.  message: [${message}]  " +
                            "callback: [${callback}]  " +
                            "sdk status: [${orchestrator.sdkStateHolder.status}]",
                    null
                )
        }

        /** Tells orca whether a reward callback is available. */
        fun notifyRewardCallbackAvailable(rewardCallback: TRRewardCallback?) {
            // Uses the current MinoLinSdk instance and does nothing when there is none.
            val orchestrator = MinoLinSdk.sdkInstance ?: return
            orchestrator.evaluateOnMain("setCallbackAvailable('reward', ${rewardCallback != null})")
        }
        /** Tells orca whether a QQ data callback is available. */
        fun notifyQqDataCallbackAvailable(qqDataCallback: TRQQDataCallback?) {
            val orchestrator = MinoLinSdk.sdkInstance ?: return
            orchestrator.evaluateOnMain("setCallbackAvailable('qq_data', ${qqDataCallback != null})")
        }
    }
}
