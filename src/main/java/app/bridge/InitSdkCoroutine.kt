/*
 * Suspending entry point for initialization that hands every argument to
 * MinoLinSdk.initializeSdkOnMain, replacing the given context with its application context so the
 * SDK never holds an activity passed in by the caller.
 */
package app.bridge

import android.content.Context
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

suspend fun initSdkCoroutine(apiKey: String, secretKey: String, context: Context, rewardCallback: TRRewardCallback?,
    errorCallback: TRErrorCallback, sdkReadyCallback: TRSdkReadyCallback, qqDataCallback: TRQQDataCallback?,
    networkConfig: TapInitOptions?) {

    MinoLinSdk.initializeSdkOnMain(apiKey, secretKey, context.applicationContext, rewardCallback, errorCallback,
        sdkReadyCallback, qqDataCallback, networkConfig)
}
