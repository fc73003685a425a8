package com.minolin.tapsdk.internal.callback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.bridge.MinoLinSdk
import app.diagnostics.LogSettings
import app.diagnostics.RemoteLog
import app.diagnostics.TimerRegistry
import app.notification.CancelOffersNotifications
import app.notification.NotificationLogger
import app.notification.NotificationPermissionCheck
import app.notification.ReportScheduledNotifications
import app.notification.NotificationUtils
import app.notification.PermissionResultHandler
import app.params.PlacementRegistry
import app.params.SdkFeatureToggles
import app.state.BackButtonState
import app.state.DoneState
import app.state.IdleState
import app.state.InitState
import app.state.LoadingState
import app.state.LogLevel
import app.state.LogMode
import app.state.ProgressState
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.models.TRNotification
import com.minolin.tapsdk.internal.models.TRNotificationOptions
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * JavaScript interface for handling JavaScript calls from the web application.
 * @property rewardCallback [TRRewardCallback] callback for reward data received.
 * @property presentationCallback receives the configuration JSON of the content to present.
 * @property contentCallback [TRContentCallback] callback for content shown and dismissed events.
 * @property webViewCallback callback for WebView state changes (buttons, close, dimensions).
 * @property onInitializedCallback callback for SDK initialization.
 * @property onErrorCallback [TRErrorCallback] callback for errors received.
 * @property qqDataCallback [TRQQDataCallback] callback for quick question data received.
 */
@InternalSerializationApi
internal class TRJSInterface(
    internal var rewardCallback: TRRewardCallback? = null,
    private var presentationCallback: ((configuration: String) -> Unit),
    private var contentCallback: TRContentCallback?,
    private var webViewCallback: ((state: BackButtonState) -> Unit)?,
    private var onInitializedCallback: ((payload: TRInitPayload) -> Unit),
    private var onErrorCallback: TRErrorCallback?,
    internal var qqDataCallback: TRQQDataCallback?
) {

    /**
     * Calling this with no argument clears the reward callback.
     */
    internal fun resetRewardCallback(rewardCallback: TRRewardCallback? = null) {
        this.rewardCallback = rewardCallback
    }

    internal fun resetQQDataCallback(qqDataCallback: TRQQDataCallback? = null) {
        this.qqDataCallback = qqDataCallback
    }

    /**
     * Every callback is replaced. Omitting rewardCallback clears it.
     */
    internal fun resetCallbacks(
        rewardCallback: TRRewardCallback? = null,
        presentationCallback: ((String) -> Unit),
        contentCallback: TRContentCallback?,
        webViewCallback: ((BackButtonState) -> Unit)?,
        onInitializedCallback: ((TRInitPayload) -> Unit),
        onErrorCallback: TRErrorCallback?,
        qqDataCallback: TRQQDataCallback?
    ) {
        this.rewardCallback = rewardCallback
        this.presentationCallback = presentationCallback
        this.contentCallback = contentCallback
        this.webViewCallback = webViewCallback
        this.onInitializedCallback = onInitializedCallback
        this.onErrorCallback = onErrorCallback
        this.qqDataCallback = qqDataCallback
    }

    /**
     * ignoreUnknownKeys lets the web side add fields without breaking decoding here.
     */
    private val json = Json { ignoreUnknownKeys = true }
    internal var surveysRefreshedListener: TRSurveysRefreshedListener? = null


    /**
     * Saves notification options in the background.
     *
     * @param context Application context
     * @param options Notification options to save
     * @param completedCallback Called after the options are saved
     */
    private fun saveNotificationOptions(
        context: Context,
        options: TRNotificationOptions,
        completedCallback: () -> Unit
    ) {
        // completedCallback runs on the IO thread after the save, not on Main.
        CoroutineScope(Dispatchers.IO).launch {
            NotificationUtils.saveNotificationOptions(context, options)
            completedCallback()
        }
    }

    /**
     * Captures an SDK error event with the specified data.
     *
     * @param data String representation of the event data
     */
    private fun captureSdkErrorEvent(data: String) {
        val sdkEventDetail = SdkEventDetail(data, "TRJSInterface")
        MinoLinSdk.sdkInstance?.captureSdkEvent(sdkEventDetail, LogMode.LOG, false)
    }

    /**
     * Handles the app initialized event.
     *
     * @param sdkInitPayload The initialization payload from the web application.
     */
    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        "onAppInitialized: $sdkInitPayload".logDebug()

        // This is called before any decoding, so the start is reported even when the payload is
        // unusable.
        MinoLinSdk.reportSdkStarted()

        // This has no try, so a malformed payload throws here. Neither the callback nor the log
        // level then runs, though reportSdkStarted already has.
        val payload = json.decodeFromString<TRInitPayload>(sdkInitPayload)

        // @JavascriptInterface methods are called on a WebView background thread, so publisher
        // callbacks are posted to Main. The catch keeps a publisher exception from reaching the
        // coroutine's default handler.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                onInitializedCallback(payload)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.onAppInitialized",
                    details = "Publisher implementation failed: ",
                    throwable = e
                )
            }
        }

        payload.logLevel?.let {
            // abs() lets a negative level select the same entry as its positive value, e.g. -2 and
            // 2 both give LogLevel.entries[2]. A value at or above entries.size throws
            // IndexOutOfBoundsException. The callback has already been launched by then.
            LogSettings.logLevel = LogLevel.entries[kotlin.math.abs(it.toInt())]
        }
    }

    /**
     * Handles the case where the web application is ready to receive initialization.
     * Sends the user attributes from the init options, if there are any.
     *
     * @param message The message from the web application.
     */
    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        "onReadyToInitialize: $message".logDebug()

        MinoLinSdk.reportSdkStarted()

        // userAttributes and clearPreviousAttributes are read through initOptions at each use. The
        // null check at the next line re-guards the second read.
        if (MinoLinSdk.initOptions?.userAttributes != null) {
            val userAttributes = MinoLinSdk.initOptions?.userAttributes
            //  Parse to JSON object
            val attributesJson = if (userAttributes != null) JSONObject(userAttributes) else null

            //  Quote it as a JavaScript string literal, escapes included
            val attributesString = JSONObject.quote(attributesJson.toString())

            "Sending user attributes: $attributesJson".logDebug()

            // This is sent as a quoted JavaScript literal.
            // clearPreviousAttributes defaults to false when initOptions is null.
            MinoLinSdk.sdkInstance?.evaluateOnMain(
                "sendUserAttributes(${attributesString}, ${MinoLinSdk.initOptions?.clearPreviousAttributes ?: false})"
            )
        }
    }

    // -------------------------------------------------
    // API for configuring Network Security.
    // -------------------------------------------------

    /**
     * Sets the security URL paths.
     *
     * Example
     * ```json
     * {
     *   "urlPaths": [
     *     "AAAAAAAAAAA",
     *     "BBBBBBBBBBB",
     *     "CCCCCCCCCCC"
     *   ]
     * }
     * ```
     *
     * @param message JSON string containing an array of URL paths.
     */
    @JavascriptInterface
    fun onSetSecurityUrlPaths(message: String) {
        "onSetSecurityUrlPaths: $message".logDebug()
        try {
            // The nullable type lets a JSON null decode to null instead of throwing.
            val payload = json.decodeFromString<SecurityUrlPathsPayload?>(message)
            "Url payload decoded: $payload".logDebug()

            // An empty or missing list keeps the current pendingTags.
            if (payload?.urlPaths?.isNotEmpty() == true) {
                MinoLinSdk.pendingTags = payload.urlPaths
            }
        } catch (e: Throwable) {
            RemoteLog.postEvent(
                caller = "TRJSInterface.onSetSecurityUrlPaths",
                details = "failed. message: $message",
                throwable = e
            )
        }
    }

    // -------------------------------------------------
    // API for storing/retrieving the hash.
    // -------------------------------------------------

    /**
     * Stores a security hash in the session cache for later verification.
     *
     * @param message JSON string containing the security hash data.
     */
    @JavascriptInterface
    fun onStoreSecurityHash(message: String) {
        "onStoreSecurityHash: $message".logDebug()

        val securityHash = json.decodeFromString<SecurityHash?>(message)
        val placementTag = securityHash?.placementTag
        val cache = MinoLinSdk.sessionCache

        // The hash is stored under its placement tag only when the hash, the tag and the session
        // cache all exist. A malformed message throws here, since there is no try.
        if (securityHash != null && placementTag != null && cache != null) {
            cache.put(placementTag, securityHash)
        }
    }

    // -------------------------------------------------
    // API for managing the cached placements.
    // -------------------------------------------------

    /**
     * Called when a placement is ready. Replaces the cached entry for the placement.
     *
     * @param placementString JSON string representing a TRPlacement object.
     */
    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        "onPlacementReady: $placementString".logDebug()
        MinoLinSdk.reportSdkStarted()

        val placements = PlacementRegistry.activePlacements

        try {
            val placement: TRPlacement = PlacementRegistry.json.decodeFromString(placementString)
            // The entry is removed and re-added by tag, so at most one placement per tag remains
            // even if set equality compares other fields. A failed decode above leaves the set
            // untouched.
            placements.removeAll { it.tag == placement.tag }
            placements.add(placement)
        } catch (e: Throwable) {
            captureSdkErrorEvent("onPlacementReady failed. placement = $placementString  error = ${e.message}")
        }
    }

    /**
     * Called to inform that an individual placement is no longer viable. This needs to be handled on a placement-by-placement basis.
     *
     * The placement may optionally include an error object.
     *
     * @param placementString JSON string representing a [TRPlacement] object.
     */
    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        "onPlacementUnavailable: $placementString".logDebug()
        MinoLinSdk.reportSdkStarted()

        val placements: MutableSet<TRPlacement> = PlacementRegistry.activePlacements

        try {
            // Decode the placement
            val placement: TRPlacement = PlacementRegistry.json.decodeFromString(placementString)

            // A placement without an error is dropped. One with an error replaces the cached entry
            // so the error can be read later.
            if (placement.error == null) {
                PlacementRegistry.activePlacements.removeAll { it.tag == placement.tag }
            } else {
                // Replace the existing placement with one that contains the error object
                placements.removeAll { it.tag == placement.tag }
                placements.add(placement)
            }
        } catch (e: Throwable) {
            captureSdkErrorEvent("onPlacementUnavailable failed. placement = $placementString  error = ${e.message}")
        }
    }

    // -------------------------------------------------
    // API for managing user rewards.
    // -------------------------------------------------

    /**
     * Handles received rewards from MinoLin.
     * Rewards come as a JSON object with a `rewards` array.
     *
     * @param rewardsJson A JSON string containing the received rewards.
     */
    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        "onMinoLinDidReceiveRewards: $rewardsJson".logDebug()
        MinoLinSdk.reportSdkStarted()

        val rewardsObject = Json.parseToJsonElement(rewardsJson).jsonObject
        // A missing or non-array "rewards" fails the cast and throws. Any failing element also
        // aborts the loop. In either case no reward from the batch is delivered.
        val rewardsArray = rewardsObject["rewards"] as JsonArray

        val rewardsList = mutableListOf<TRReward>()
        for (i in rewardsArray.indices) {
            val rewardElement = rewardsArray[i]
            // Each element is re-serialized and decoded with the lenient json, so unknown reward
            // fields are ignored. The top-level parse uses the default Json only to split the
            // array.
            val rewardJsonString = rewardElement.toString()

            val reward: TRReward = json.decodeFromString(rewardJsonString)

            rewardsList.add(reward)
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // rewardCallback is read when the coroutine runs, not when the message arrives. A
                // resetRewardCallback in between sends the rewards to the new callback, or drops
                // them if it is null.
                rewardCallback?.onMinoLinDidReceiveRewards(rewardsList)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.onMinoLinDidReceiveRewards",
                    details = "Publisher implementation failed: ",
                    throwable = e
                )
            }
        }
    }

    // -------------------------------------------------
    // API for handling quick question data.
    // -------------------------------------------------

    /**
     * Handles MinoLin data received.
     * ```json
     * {
     *   "type": "quick_questions",
     *   "payload": { … }
     * }
     * ```
     *
     * @param dataJson JSON string containing the `quick_questions` object.
     */
    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        "onMinoLinDataReceived: $dataJson".logDebug()

        val jsonObject = JSONObject(dataJson)
        // A missing type becomes "", so the message is ignored.
        val type = jsonObject.optString("type", "")

        if (type == "quick_questions") {
            if (jsonObject.has("payload")) {
                // The whole message is decoded as QuickQuestion, not just its payload.
                val quickQuestions = json.decodeFromString<QuickQuestion>(dataJson)

                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        qqDataCallback?.onQuickQuestionDataReceived(quickQuestions.payload)
                    } catch (e: Throwable) {
                        RemoteLog.postEvent(
                            caller = "TRJSInterface.onMinoLinDataReceived",
                            details = "Publisher implementation failed: ",
                            throwable = e
                        )
                    }
                }
            }
        }
    }

    // -------------------------------------------------
    // API for handling user content presentation.
    // -------------------------------------------------

    /**
     * Presents content based on the JSON configuration.
     * The configuration is passed on to the presentation callback.
     *
     * @param configurationJson JSON string for the placement configuration.
     */
    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        "presentContentWithConfiguration: $configurationJson".logDebug()

        CoroutineScope(Dispatchers.Main).launch {
            try {
                presentationCallback(configurationJson)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.presentContentWithConfiguration",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    // -------------------------------------------------
    // API for handling user content display events.
    // -------------------------------------------------

    /**
     * Called when content is shown for a given placement.
     *
     * @param placementJson JSON string containing the [TRPlacement] object.
     */
    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        "onMinoLinContentShownForPlacement: $placementJson".logDebug()

        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A placement without a tag reports an empty string.
                contentCallback?.onMinoLinContentShown(placement.tag ?: "")
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.onMinoLinContentShownForPlacement",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    /**
     * Called when content is dismissed for a given placement.
     *
     * @param placementJson JSON string containing the [TRPlacement] object.
     */
    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        "onMinoLinContentDismissedForPlacement: $placementJson".logDebug()

        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                contentCallback?.onMinoLinContentDismissed(placement.tag ?: "")
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.onMinoLinContentDismissedForPlacement",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    // -------------------------------------------------
    // API for handling error events.
    // -------------------------------------------------

    /**
     * Handles a received error from MinoLin.
     *
     * @param error JSON string containing the error data.
     */
    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        // The error is decoded before logging, so the log shows the parsed TRError. Malformed
        // input throws and reaches no callback.
        val trError: TRError = json.decodeFromString(error)

        "onMinoLinDidError: $trError".logDebug()

        val instance = MinoLinSdk.sdkInstance
        // A pending restart failed: stop the restart timer and mark initialization as failed
        if (instance?.restartPending == true) {
            TimerRegistry.cancelTimer("restartTimer")
            val sdkInstance = MinoLinSdk.sdkInstance
            if (sdkInstance != null) {
                sdkInstance.restartPending = false
                sdkInstance.sdkStateHolder.status = InitState.initialization_failed
            }
            RemoteLog.postEvent(
                "TRJSInterface.onMinoLinDidError",
                "$trError",
                null,
                "orca_revive",
                "revive_failure"
            )
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                onErrorCallback?.onMinoLinDidError(trError)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.onMinoLinDidError",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    // -------------------------------------------------
    // API for managing WebView visibility (close, show, abandon).
    // -------------------------------------------------
    @JavascriptInterface
    fun showAbandonButton(message: String) {
        "showAbandonButton".logDebug()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message argument is ignored. showAbandonButton maps to LoadingState,
                // showCloseButton to DoneState and closeWebView to IdleState.
                webViewCallback?.invoke(LoadingState.INSTANCE)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.showAbandonButton",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        "showCloseButton".logDebug()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(DoneState.INSTANCE)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.showCloseButton",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    // Applies the SDK feature toggles from a JSON list.
    @JavascriptInterface
    fun onSetSdkToggles(message: String) {
        MinoLinSdk.reportSdkStarted()
        "onSetSdkToggles $message".logDebug()

        try {
            // A decode failure applies no toggle. A failure inside updateToggle leaves the earlier
            // toggles of the list applied.
            val newToggles = SdkFeatureToggles.json.decodeFromString<List<TRSdkFeatureToggle>>(message)
            newToggles.forEach { newToggle ->
                SdkFeatureToggles.updateToggle(newToggle)
            }
        } catch (e: Throwable) {
            captureSdkErrorEvent("onSetSdkToggles failed. message = $message  error = ${e.message}")
        }
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        "closeWebView".logDebug()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(IdleState.INSTANCE)
            } catch (e: Throwable) {
                RemoteLog.postEvent(
                    caller = "TRJSInterface.closeWebView",
                    details = "callback failed: ",
                    throwable = e
                )
            }
        }
    }

    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        "updateWebViewDimensions: $dimensions".logDebug()

        // Only SerializationException is caught, and a parse failure sends no state. Other
        // exceptions propagate to the caller.
        val dialogDimensions: DialogDimensions? = try {
            json.decodeFromString<DialogDimensions>(dimensions)
        } catch (e: SerializationException) {
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                // This logs only at DEBUG level.
                Log.e("[TR] JavaScriptInterface", "Failed to parse dimensions: $e", null)
            }
            null
        }

        dialogDimensions?.let {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    webViewCallback?.invoke(ProgressState(it.height))
                } catch (e: Throwable) {
                    RemoteLog.postEvent(
                        caller = "TRJSInterface.updateWebViewDimensions",
                        details = "callback failed: ",
                        throwable = e
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun onSurveysRefreshedForPlacement(message: String) {
        "onSurveysRefreshedForPlacement: $message".logDebug()
        val payload = json.decodeFromString<TRSurveyRefreshPayload?>(message)
        val tag = payload?.placementTag
        // Unlike the other handlers, the listener is captured here. A listener cleared after this
        // line still receives the event.
        val listener = surveysRefreshedListener
        if (payload != null && tag != null && listener != null) {
            CoroutineScope(Dispatchers.Main).launch {
                listener.onSurveysRefreshedForPlacement(tag)
            }
        }
    }
    // --- Notifications API for use in Webview javascript:

    /**
     * Processes and schedules MinoLin notifications based on JSON data.
     *
     * Optionally cancels the scheduled notifications, enqueues a work request for each
     * notification item and saves the notification options.
     *
     * @param message The JSON string containing notification data
     */
    @JavascriptInterface
    fun onScheduleNotifications(message: String) {
        "onScheduleNotifications: $message".logDebug()
        val notification = json.decodeFromString<TRNotification?>(message)
        // Without an app context the whole message is dropped.
        val appContext = MinoLinSdk.appContext
        if (notification != null && appContext != null) {
            // The cancel is queued in WorkManager before the enqueues below, so it leaves the new
            // items alone.
            if (notification.cancelAll == true) {
                CancelOffersNotifications(appContext).execute()
            }
            if(notification.notificationItems.isNullOrEmpty()) {
                NotificationLogger.logWithDeviceInfo("processNotification empty notification items")
            } else {
                for (item in notification.notificationItems) {
                    val scheduledDate = item.scheduledDate
                    // A future scheduledDate gives the remaining milliseconds, e.g. 90 seconds
                    // ahead gives 90000. A missing, past or null-parsed date gives 0, so the work
                    // runs as soon as its constraints allow. A parse exception gives -1, which is
                    // skipped below.
                    var delayMs: Long = (if (scheduledDate != null) {
                        try {
                            // The pattern requires milliseconds and a literal Z. A value without
                            // the ".SSS" part throws and is treated as invalid. A new formatter is
                            // built per item because SimpleDateFormat is not thread-safe.
                            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            // The quoted 'Z' is matched as plain text, not read as a zone, so the
                            // zone has to be set to UTC explicitly.
                            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
                            val scheduledDateTime: Date? = utcFormat.parse(scheduledDate)
                            val currentTime = Date()
                            if (scheduledDateTime != null && scheduledDateTime.after(currentTime)) {
                                scheduledDateTime.time - currentTime.time
                            } else {
                                0
                            }
                        } catch (e: Exception) {
                            -1
                        }
                    } else {
                        0
                    })
                    if (delayMs < 0L) {
                        RemoteLog.postEvent(
                            caller = "Notification.processNotification",
                            details = "invalid scheduledDate: $item"
                        )
                        // Do not schedule an invalid notification
                    } else {
                        // The work waits until the battery is not low and a network is connected.
                        // The initial delay is therefore a minimum, not an exact time.
                        val constraints = Constraints.Builder()
                            .setRequiresBatteryNotLow(true)
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()

                        val data = NotificationUtils.json.encodeToString(item)
                        // two tags, one identifies a MinoLin notification, one contains the notification data
                        val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                            .setConstraints(constraints)
                            .addTag("com.minolin.tapsdk.TR_Notification")
                            .addTag(data)
                            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                            .build()

                        WorkManager.getInstance(appContext)
                            .enqueue(workRequest)
                    }
                }
            }
            // Options are saved even when there are no notification items. The permission step
            // runs only after the save finishes, on the IO thread.
            notification.options?.let {
                saveNotificationOptions(appContext, it, {
                    // After the options are saved, ask for the notification permission
                    // Get current activity from listener
                    val context = MinoLinSdk.listener.activityRef?.get()

                    // The activity can be gone by the time the save completes, so it is re-read
                    // and checked here.
                    if (context != null && !context.isDestroyed) {
                        try {
                            // The request is made only on API 33 or newer and only while
                            // POST_NOTIFICATIONS is not granted.
                            if (ActivityCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ) {
                                val checkPermissions = PermissionResultHandler(context)
                                CoroutineScope(Dispatchers.IO).launch {
                                    NotificationPermissionCheck(context, checkPermissions).check()
                                }
                            }
                        } catch (t: Throwable) {
                            NotificationLogger.logWithDeviceInfo("requestPostNotificationPermissions $t")
                        }
                    }
                }

                )
            }
        }
    }

    @JavascriptInterface
    fun onReportScheduledNotifications() {
        // Without an app context this does nothing.
        val appContext = MinoLinSdk.appContext
        if (appContext != null) {
            CoroutineScope(Dispatchers.IO).launch {
                ReportScheduledNotifications(appContext).execute()
            }
        }
    }
}
