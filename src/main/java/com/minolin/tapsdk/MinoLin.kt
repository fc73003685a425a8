package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import app.bridge.ResetQQDataCallbackAction
import app.bridge.ResetRewardCallbackAction
import app.bridge.MinoLinSdk
import app.bridge.SendUserAttributesAction
import app.bridge.ShowSurveyAfterInitTask
import app.bridge.SetSurveysRefreshedListenerAction
import app.bridge.UpdateCurrentUserAction
import app.diagnostics.ActivityUtils
import app.diagnostics.LogSettings
import app.diagnostics.OrcaJobManager
import app.error.ErrorMessages
import app.params.ParameterStorage
import app.state.InitState
import app.state.LogLevel
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main interface to the SDK
 */
object MinoLin {

    /**
     * Optional. Set the callback by which the SDK will notify the publisher re: reward events
     *
     * If you don't want to pass a callback in [MinoLin.initialize], you can specify one here,
     * before using the SDK.
     *
     * @param rewardCallback Contains methods to handle reward-related results from the MinoLin SDK.
     */
    fun setRewardCallback(rewardCallback: TRRewardCallback? = null) {
        // The callback is applied through a named job rather than set directly, and the default
        // null is forwarded as given.
        OrcaJobManager.runOrcaJob("setRewardListener", ResetRewardCallbackAction(rewardCallback))
    }

    /**
     * Optional. Set the callback by which the SDK will notify the publisher re: quick-question results
     *
     * If you don't want to pass a callback in [MinoLin.initialize], you can specify one here,
     * before using the SDK.
     *
     * @param quickQuestionCallback Contains methods to handle quick-question results from the MinoLin SDK.
     */
    fun setQuickQuestionCallback(quickQuestionCallback: TRQQDataCallback? = null) {
        // This works the same way as setRewardCallback, with null forwarded unchanged.
        OrcaJobManager.runOrcaJob("setQuickQuestionListener", ResetQQDataCallbackAction(quickQuestionCallback))

    }

    /**
     * Initialize the MinoLin SDK to allow content to be shown to the user.
     * Does nothing unless an application context has already been stored by the SDK.
     *
     * @param apiToken Your API token
     * @param userIdentifier The user-id associated with this session.
     * @param rewardCallback Optional. Used to handle events concerned with reward distribution. You can optionally specify
     *                       the reward handler at a later date using
     *                       [setRewardCallback]
     * @param errorCallback Receives errors
     * @param sdkReadyCallback Notified when the SDK is ready
     * @param qqDataCallback Optional. Set a Quick-Question data callback
     * @param initOptions Optional initialization options
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // When no application context has been stored yet, this overload returns without calling
        // initializeSdk or the error callback, so the caller gets no signal at all. Use the
        // context or activity overload on first start.
        MinoLinSdk.appContext?.let { context ->
            MinoLinSdk.initializeSdk(
                apiToken,
                userIdentifier,
                context,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions
            )
        }
    }

    /**
     * Initialize the SDK, starting with the given context
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // The given context is handed to initializeSdk as is, so this overload does not depend on
        // a previously stored application context.
        MinoLinSdk.initializeSdk(apiToken, userIdentifier, context, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
    }

    /**
     * The activity is passed to initializeSdk in the context position, in the same order as the
     * other overloads.
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        MinoLinSdk.initializeSdk(apiToken, userIdentifier, activity, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
    }


    /**
     * Update the user identifier for the current user.
     *
     * @param userIdentifier The new user identifier
     */
    fun setUserIdentifier(userIdentifier: String) {
        // The in-memory identifier is set first, so a later sendUserAttributes call passes its
        // empty-identifier check right away, even before the job below has run.
        MinoLinSdk.userIdentifier = userIdentifier
        // also store the new value
        MinoLinSdk.appContext?.let {ParameterStorage.setUserIdentifier(it, userIdentifier)}
        // The identifier is written to storage only when an application context exists. This job
        // is queued either way.
        OrcaJobManager.runOrcaJob("setUserIdentifier", UpdateCurrentUserAction(userIdentifier))
    }

    /**
     * Ask the SDK whether it has content available for a given placement.
     *
     * @param tag The unique field that identifies your content
     * @param errorCallback A callback to handle errors
     * @return true if this `placement` has content to show to the user; false otherwise
     */
    fun canShowContentForPlacement(
        tag: String,
        errorCallback: TRErrorCallback
    ): Boolean = MinoLinSdk.canShowContent(tag, errorCallback, null)

    /**
     * Send attributes of the current user. Reports an error if no user identifier is set.
     *
     * @param userAttributes The attributes to send
     * @param clearPreviousAttributes Whether to clear previously-entered user attributes. The default is false.
     * @param errorCallback Callback to handle errors
     */
    fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean? = false,
        errorCallback: TRErrorCallback
    ) {
        // The map is converted before the identifier check, so a map that JSONObject cannot
        // convert fails here even when no identifier is set.
        val attributes = JSONObject(userAttributes)
        // quitAndCleanup resets the identifier to an empty string, so attributes are rejected
        // after cleanup until setUserIdentifier is called again.
        if (MinoLinSdk.userIdentifier.isEmpty()) {
            val errorMessage = ErrorMessages.getErrorMessage(2)
            // Logging happens only at DEBUG level. The error callback below fires at every log
            // level.
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] TRLog", errorMessage, null)
            }
            errorCallback.onMinoLinDidError(
                TRError(
                    1001,
                    errorMessage
                )
            )
            // Nothing is queued on this path, and the JSON built above is discarded.
            return
        }
        
        // SendUserAttributesAction quotes the JSON string for the script, escapes included.
        // clearPreviousAttributes is passed through as given, including null.
        OrcaJobManager.runOrcaJob("sendUserAttributes", SendUserAttributesAction(errorCallback, attributes.toString(), clearPreviousAttributes))
    }

    /**
     * Try to show content for a given placement.
     *
     * @param tag The unique field that identifies your content
     * @param contentListener Set a callback to handle the lifecycle of the survey. Note that this callback relates to the survey content
     *   itself, not any reward - if any - that may accrue to the user.
     * @param customParameters Custom parameters to send to MinoLin
     * @param errorListener Set an error callback to handle errors
     */
    fun showContentForPlacement(
        tag: String, contentListener: TRContentCallback? = null, customParameters: HashMap<String, Any>? = null, errorListener: TRErrorCallback
    ) {
        // No parent activity is passed, which matches the overload below when its
        // optionalParentActivity is left at its default.
        MinoLinSdk.showContentForPlacement(
            tag, contentListener, customParameters, errorListener, null
        )
    }

    /**
     * Show content for the given placement.
     *
     * @param tag Specify the placement you want content for
     * @param contentCallback Set a callback to handle the lifecycle of the survey. Note that this callback relates to the survey content
     *   itself, not any reward - if any - that may accrue to the user.
     * @param customParameters Custom parameters to send to MinoLin
     * @param errorCallback Set an error callback to handle errors
     * @param optionalParentActivity The Activity that is the parent of the modal
     */
    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
        optionalParentActivity: Activity? = null
    ) {
        MinoLinSdk.showContentForPlacement(
            tag, contentCallback, customParameters, errorCallback, optionalParentActivity
        )
    }

    /**
     * Same as [showContentForPlacement] without the application parameter, which is ignored
     */
    @Deprecated(
        "No longer need application parameter",
        ReplaceWith("showContentForPlacement(tag, contentCallback, customParameters, errorCallback)"),
    )
    fun showContentForPlacement(
        tag: String,
        application: Application,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        // The application argument is never used, so this behaves exactly like the overload
        // without it.
        MinoLinSdk.showContentForPlacement(tag, contentListener, customParameters, errorListener, null)
    }

    /**
     * Destroys the SDK's web views and resets its state.
     */
    fun quitAndCleanup() {
        // The web views are destroyed before the instance reference is dropped. Once sdkInstance
        // is null, they can no longer be reached to destroy them.
        MinoLinSdk.sdkInstance?.apply {
            popupWebView?.destroy()
            fallbackWebView?.destroy()
            orcaWebView?.destroy()
        }
        MinoLinSdk.sdkInstance = null
        // Resetting the state makes isReady return false until the SDK is initialized again.
        MinoLinSdk.stateHolder.state = InitState.not_started_yet
        MinoLinSdk.initOptions = null
        MinoLinSdk.currentPlacement = null
        MinoLinSdk.configuration = null
        MinoLinSdk.configJson = ""
        MinoLinSdk.portraitConfiguration = null
        MinoLinSdk.landscapeConfiguration = null
        MinoLinSdk.tagReported = false
        MinoLinSdk.userIdentifier = ""
        MinoLinSdk.activityRef = null
        // appContext itself is not cleared. The lifecycle callbacks can be unregistered here, and
        // the initialize overload without a context can still run after cleanup.
        MinoLinSdk.appContext?.let { ActivityUtils.unregisterCallbacks(it ) }
        MinoLinSdk.dialogVisible = false
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
    }

    /**
     * Is the SDK ready to show content?
     *
     * @return true if sdk is initialized, otherwise false
     */
    fun isReady(): Boolean {
        // Only the initialized state counts as ready, so this returns false while initialization
        // is still in progress.
        return MinoLinSdk.stateHolder.state == InitState.initialized
    }

    /**
     * Is the SDK currently initializing?
     *
     * @return true if initializing, otherwise false
     */
    internal fun isInitializing(): Boolean {
        // This is true only while initialization is in progress. It is false both before
        // initialization starts and after it completes.
        return MinoLinSdk.stateHolder.state == InitState.initializing
    }

    /**
     * Register a listener that will be called whenever
     * the available surveys are refreshed
     */
    fun setSurveysRefreshedListener(surveysRefreshedListener: TRSurveysRefreshedListener?) {
        // A null listener is forwarded to the job unchanged.
        OrcaJobManager.runOrcaJob("setSurveysRefreshedListener", SetSurveysRefreshedListenerAction(surveysRefreshedListener))
    }

    /**
     * Has placement - Does this placement have content available?
     * @param placementTag - Specify the tag of the placement
     * @return true if there is any content for the placement tag, false otherwise
     */
    fun hasSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): Boolean =
        MinoLinSdk.getSurveysForPlacement(placementTag, errorListener)?.isNotEmpty() ?: false

    /**
     * Get surveys for placement - Get any available surveys on a given placement
     */
    fun getSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): List<TRSurvey> =
        MinoLinSdk.getSurveysForPlacement(placementTag, errorListener) ?: emptyList()

    /**
     * Show a survey of a placement, on a background coroutine
     * @param placementTag input Placement.tag
     * @param surveyId is the survey.identifier
     * @param customParameters - free-form, untyped, for reporting passed back to MinoLin
     * @param contentListener - contains lifecycle callbacks for the survey content
     * @param errorListener - receives errors
     */
    fun showSurveyForPlacement(
        placementTag: String,
        surveyId: String,
        customParameters: HashMap<String, Any?>? = null,
        contentListener: TRContentCallback? = null,
        errorListener: TRErrorCallback
    ) {
        // Each call creates a new scope on the IO dispatcher that is not stored anywhere, so
        // nothing here cancels it, not even quitAndCleanup. The method returns before the survey
        // is shown, and failures reach only errorListener.
        CoroutineScope(Dispatchers.IO).launch {
            ShowSurveyAfterInitTask(placementTag, errorListener, contentListener, customParameters, surveyId)()
        }
    }
}
