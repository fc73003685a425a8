/*
 * Acts as the process-wide entry point that builds one SdkOrchestrator, tracks whether
 * initialization succeeded, and checks and opens content for placements. initializeSdk moves work
 * onto the main thread, where initializeSdkOnMain stores the caller's callbacks and creates or
 * rebinds the orchestrator with default callbacks. Those defaults route outcomes through
 * onInitializationError and onInitSuccess, which update the shared state holder, cancel the
 * initialization timer and forward to the caller on the main dispatcher. canShowContent checks
 * that state, connectivity and the placement registry before showContentForPlacement or
 * getSurveysForPlacement go on, while applyConfigurationJson stores a decoded layout and schedules
 * the web view that showWebView presents.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey
import app.params.ParameterStorage
import app.params.PlacementRegistry
import app.state.InitState
import app.state.InitStateHolder
import app.state.LogLevel
import app.diagnostics.ActivityUtils
import app.diagnostics.LogSettings
import app.diagnostics.NetworkUtils
import app.diagnostics.RateLimitedLogger
import app.diagnostics.RemoteLog
import app.diagnostics.TimerRegistry
import app.error.ErrorMessages
import orchestrator.DialogNonActivity
import orchestrator.SdkOrchestrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

object MinoLinSdk {
    internal val listener = ActivityLifecycleObserver()
    internal val sessionCache = LinkedHashMap<String, SecurityHash>()
    internal var appContext: Context? = null
    internal var userIdentifier: String = ""
    internal var sdkInstance: SdkOrchestrator? = null
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * The caller's callbacks start as no-op lambdas, so an outcome reported before initializeSdk
     * stores real ones is dropped without a null check.
     */
    internal var errorCallback: TRErrorCallback = TRErrorCallback { }
    internal var sdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback { }
    internal var portraitConfiguration: TRConfiguration? = null
    internal var landscapeConfiguration: TRConfiguration? = null
    internal var initOptions: TapInitOptions? = null
    /**
     * Cleared at the start of each initializeSdkOnMain and set by the first success or failure, so
     * it marks whether the current attempt has already reported its outcome.
     */
    internal var initStarted = false
    internal val stateHolder = InitStateHolder()
    var webViewType: WebViewTypeOpen = WebViewTypeOpen.NONE
    /**
     * Held weakly so this object does not keep a finished activity alive; showWebView also skips
     * an activity that is already destroyed.
     */
    internal var activityRef: WeakReference<Activity?>? = null
    internal var pendingTags: Array<String>? = null
    internal var placeholderIntent: Intent? = null
    internal var tagReported = false
    internal var currentPlacement: TRPlacement? = null
    /**
     * Keeps the presented dialog strongly referenced after showInActivityDialog returns.
     */
    internal var presenter: DialogNonActivity? = null

    /**
     * Handed to the orchestrator in place of the caller's callback, so every orchestrator error
     * passes through the state handling in onInitializationError first.
     */
    internal val defaultErrorCallback = TRErrorCallback { error ->
        onInitializationError(error)
    }
    private val defaultSdkReadyCallback = TRSdkReadyCallback {
        onInitSuccess()
    }

    private fun onInitializationError(error: TRError) {
        // Only the first outcome of an initialization attempt is reported as its failure. A later
        // error reaches the caller's error callback while the SDK is initialized, and is ignored
        // otherwise until initializeSdkOnMain clears initStarted again.
        if (initStarted) {
            // Once initialized, a later error is forwarded through errorCallbackCoroutine on the
            // main dispatcher rather than changing the state.
            if (stateHolder.status == InitState.initialized) CoroutineScope(Dispatchers.Main).launch { errorCallbackCoroutine(error) }
        } else {
            initStarted = true
            stateHolder.status = InitState.initialization_failed
            // Clearing the flag lets reportSdkStarted send the tag again after the next successful
            // start.
            tagReported = false
            // Stops the timer started in initializeSdkOnMain, so InitTimeoutAction cannot also
            // fire for an attempt that already failed.
            TimerRegistry.cancelTimer("initializationTimer")

            // An error with code 6011 still marks the attempt as failed and clears the flags
            // above, but is not passed on to the caller's callback.
            if (error.code == 6011) return
            CoroutineScope(Dispatchers.Main).launch {
                errorCallback.onMinoLinDidError(error)
            }
        }
    }
    /**
     * Unlike the failure path, the caller's ready callback runs on every call, including the
     * direct call made when initializeSdkOnMain finds the SDK already initialized; only the timer
     * cancellation is limited to the first outcome.
     */
    private fun onInitSuccess() {
        if (!initStarted) {
            initStarted = true
            TimerRegistry.cancelTimer("initializationTimer")
        }
        CoroutineScope(Dispatchers.Main).launch {
            sdkReadyCallback.onMinoLinSdkReady()
        }
    }
    /**
     * Prefers a dialog drawn inside the held activity; without a live one it starts
     * TRDialogActivity from the application context, which needs FLAG_ACTIVITY_NEW_TASK because
     * that context is not an activity.
     */
    fun showWebView() {
        fun showDialogActivity() {
            val intent = Intent(appContext, TRDialogActivity::class.java)
            dialogIntent = intent
            // Each orientation configuration is attached as a JSON string extra only when it is
            // set, so a missing orientation means a missing extra.
            portraitConfiguration?.toJson()?.let {
                intent.putExtra("portraitConfiguration", it)
            }
            landscapeConfiguration?.toJson()?.let {
                dialogIntent?.putExtra("landscapeConfiguration", it)
            }
            dialogIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext?.startActivity(dialogIntent)
        }
        val activity = activityRef?.get()?.takeIf { !it.isDestroyed }
        activity?.let { showInActivityDialog(it) } ?: showDialogActivity()
    }
    private fun showInActivityDialog(activity: Activity) {
        val dialog = DialogNonActivity {}
        dialog.portraitConfiguration = portraitConfiguration
        dialog.landscapeConfiguration = landscapeConfiguration
        // The vertical offset comes from the portrait frame alone and falls back to 0 when the
        // configuration, web view or frame is missing.
        dialog.offsetY = portraitConfiguration?.webview?.frame?.y ?: 0f
        dialog.activityRef = WeakReference(activity)
        dialog.onCreate(activity, null)
        // Stored after onCreate so the dialog stays reachable once this method returns.
        presenter = dialog
    }
    private fun TRConfiguration.toJson(): String {
        return json.encodeToString(TRConfiguration.serializer(), this)
    }

    /**
     * Runs three checks in order and stops at the first failure, reporting it through the given
     * callback and returning false; for example, status not_started_yet yields error 6000 with
     * "[not_started_yet]" appended to the message.
     */
    internal fun canShowContent(placementTag: String, errorCallback: TRErrorCallback, caller: String?): Boolean = when {
        stateHolder.status == InitState.not_started_yet || stateHolder.status == InitState.initialization_failed -> {
            val error = TRError(6000, ErrorMessages.getErrorMessage(11) + " -> [${stateHolder.status}]")
            errorCallback.onMinoLinDidError(error)
            RateLimitedLogger.log("canShowContentForPlacement", "sdk not ready. caller: ${caller ?: "direct"}. sdk-state: ${stateHolder.status}. placement: $placementTag.")
            false
        }
        // Comparing with false means a null appContext gives null here, so the connectivity check
        // is skipped and the placement lookup runs.
        appContext?.let { NetworkUtils.isInternetConnected(it) } == false -> {
            val error = TRError(1005, ErrorMessages.getErrorMessage(6))
            errorCallback.onMinoLinDidError(error)
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] TRLog", "canShowContentForPlacement: No internet connection", null)
            }
            false
        }
        else -> {
            val placement = PlacementRegistry.findPlacement(placementTag)
            placement.error?.let { error ->
                errorCallback.onMinoLinDidError(error)
                RateLimitedLogger.log("canShowContentForPlacement", "placement error: ${placement.error}. caller: ${caller ?: "direct"}. placement: $placementTag.")
                // Because let is inline, this return leaves canShowContent itself with false, not
                // only the lambda.
                return false
            }
            true
        }
    }
    /**
     * Both orientation configurations are cleared first so values from an earlier call cannot
     * survive. A malformed string makes decoding throw to the caller after that clearing and after
     * configJson is already replaced.
     */
    fun applyConfigurationJson(configurationJson: String) {
        portraitConfiguration = null
        landscapeConfiguration = null
        this.configJson = configurationJson
        val configuration = json.decodeFromString<TRConfiguration>(configurationJson)
        this.configuration = configuration
        // Only when the top-level configuration has no webview section is the same JSON decoded a
        // second time as OfferEventConfiguration; otherwise both orientation fields stay null.
        val offerConfiguration =
            if(configuration.webview != null){
                null
            } else {
                json.decodeFromString<OfferEventConfiguration>(configJson)
            }

        offerConfiguration?.let {
            if (it.portrait != null) {
                portraitConfiguration = it.portrait
            }
            if (it.landscape != null) {
                landscapeConfiguration = it.landscape
            }
        }
        // The web view is opened on the main dispatcher only after all the fields above are
        // assigned.
        CoroutineScope(Dispatchers.Main).launch {
            openWebViewCoroutine()
        }
    }
    /**
     * On the main thread the setup runs synchronously before this returns; from any other thread
     * it is queued on the main dispatcher through initSdkCoroutine.
     */
    fun initializeSdk(apiToken: String, userIdentifier: String, context: Context, rewardCallback: TRRewardCallback?, errorCallback: TRErrorCallback, sdkReadyCallback: TRSdkReadyCallback, qqDataCallback: TRQQDataCallback?, options: TapInitOptions?) {
        appContext = context.applicationContext
        if(Looper.myLooper() == Looper.getMainLooper()) initializeSdkOnMain(apiToken, userIdentifier, context.applicationContext, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, options)
        else CoroutineScope(Dispatchers.Main).launch {
            initSdkCoroutine(
                apiToken,
                userIdentifier,
                context,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                options,
            )
        }
    }

    internal fun initializeSdkOnMain(apiToken: String, userIdentifier: String, context: Context, rewardCallback: TRRewardCallback?, errorCallback: TRErrorCallback, sdkReadyCallback: TRSdkReadyCallback, qqDataCallback: TRQQDataCallback?, options: TapInitOptions?) {
        // Resetting the flag makes the next success or failure count as this attempt's result.
        initStarted = false
        initOptions = options
        this.userIdentifier = userIdentifier
        this.errorCallback = errorCallback
        this.sdkReadyCallback = sdkReadyCallback

        // An attempt already initializing changes nothing here; an initialized SDK gets the new
        // reward and data callbacks and reports ready at once; any other state starts the timeout
        // and registers activity callbacks.
        when (stateHolder.status) {
            InitState.initializing -> { }
            InitState.initialized -> {
                sdkInstance?.jsInterface?.resetRewardCallback(rewardCallback)
                SdkOrchestrator.notifyRewardCallbackAvailable(rewardCallback)
                sdkInstance?.jsInterface?.resetQQDataCallback(qqDataCallback)
                SdkOrchestrator.notifyQqDataCallbackAvailable(qqDataCallback)
                defaultSdkReadyCallback.onMinoLinSdkReady()
                TimerRegistry.cancelTimer("initializationTimer")
            }
            else -> {
                TimerRegistry.startTimer("initializationTimer", InitTimeoutAction)
                ActivityUtils.registerCallbacks(context)
            }
        }

        // Initialize with new values
        val applicationContext = context.applicationContext

        // Credentials are stored before the orchestrator is built or rebound.
        ParameterStorage.setCredentials(applicationContext, apiToken, userIdentifier)

        // One orchestrator lives for the whole process. Later calls rebind its callbacks instead
        // of building a new one. It always gets the default ready and error callbacks, never the
        // caller's. They forward through onInitSuccess and onInitializationError to the callbacks
        // stored above, on the main dispatcher.
        sdkInstance =  if (sdkInstance == null) SdkOrchestrator(
            apiToken,
            userIdentifier,
            applicationContext,
            DefaultPresentationCallback,
            rewardCallback,
            defaultSdkReadyCallback,
            defaultErrorCallback,
            qqDataCallback,
            initOptions?.userAttributes != null,
            stateHolder
        )
        else sdkInstance?.also { sdk ->
            sdk.presentationCallback = DefaultPresentationCallback
            sdk.rewardCallback = rewardCallback
            sdk.sdkReadyCallback = defaultSdkReadyCallback
            // Cleared so a content callback from an earlier caller is not reached.
            sdk.contentCallback = null
            sdk.errorCallback = defaultErrorCallback
            sdk.qqDataCallback = qqDataCallback

            sdk.jsInterface?.resetCallbacks(
                rewardCallback,
                DefaultPresentationCallback,
                sdk.contentCallbackForwarder,
                sdk.stateForwarder,
                sdk.initPayloadHandler,
                defaultErrorCallback,
                qqDataCallback
            )

            // A failed earlier attempt is retried here: with an existing web view only the URL is
            // reloaded on the IO dispatcher, otherwise initialization runs again in full.
            if (sdk.sdkStateHolder.status == InitState.initialization_failed) {
                if (sdk.orcaWebView != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        sdk.loadOrcaUrl(0)
                    }
                } else {
                    sdk.initialize(0)
                }
            }
        }
    }
    internal var configuration: TRConfiguration? = null
    internal var configJson: String = ""
    private var dialogIntent: Intent? = null
    internal var dialogVisible: Boolean = false

    fun showContentForPlacement(tag: String, contentCallback: TRContentCallback?, extraDetails: HashMap<*, *>?, errorCallback: TRErrorCallback, activity: Activity?) {
        // The check runs on the caller's thread, so its errors are reported there; the actual show
        // runs later on the IO dispatcher.
        if (!canShowContent(tag, errorCallback, "showContentForPlacement")) return
        CoroutineScope(Dispatchers.IO).launch{
            ShowContentAfterInitTask(errorCallback, tag, contentCallback, activity, extraDetails)()
        }
    }

    fun reportSdkStarted() {
        // The flag is set once the tag is sent, so a call with no orchestrator yet leaves it
        // clear. The tag is only sent again after an initialization failure clears it.
        if (!tagReported) {
            sdkInstance?.evaluateOnMain("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')") ?: return
        }
        tagReported = true
    }
    /**
     * Returns null when the check fails. Otherwise it records an impression and copies the surveys
     * of the first active placement with this tag, giving null when no placement matches or it has
     * no offer or surveys.
     */
    fun getSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): List<TRSurvey>? {
        if (!canShowContent(placementTag, errorListener, "getSurveysForPlacement")) return null

        sdkInstance?.evaluateOnMain("onGetSurveysImpression('$placementTag')")
        return PlacementRegistry.activePlacements.firstOrNull { it.tag == placementTag }?.offer?.surveys?.toList()
    }

    internal fun reportScheduledNotifications(notificationItems: List<TRNotificationItem>) {
        // The list is encoded as a JSON array under "notifications", and the whole object is
        // quoted with JSONObject.quote so the script receives it as one string argument; an empty
        // list sends an empty array.
        try {
            JSONObject().apply {
                put("notifications", JSONArray(json.encodeToString(ListSerializer(TRNotificationItem.serializer()), notificationItems)))
            }.let { jsonObject ->
                sdkInstance?.evaluateOnMain("reportScheduledNotifications(${JSONObject.quote(jsonObject.toString())})")
            }
        } catch (ex: Throwable) {
            // Any failure in encoding or evaluation is posted as a remote event instead of being
            // thrown to the caller.
            RemoteLog.postEvent("reportScheduledNotifications", "failed to report scheduled notifications", ex)
        }

    }
}
