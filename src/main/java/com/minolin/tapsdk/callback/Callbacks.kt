package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.QuickQuestionsDataPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward

fun interface TRErrorCallback {
    fun onMinoLinDidError(error: TRError)
}

fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)
    fun onMinoLinContentDismissed(placementTag: String)
}

fun interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}

fun interface TRQQDataCallback {
    fun onQuickQuestionDataReceived(payload: QuickQuestionsDataPayload)
}

fun interface TRSurveysRefreshedListener {
    fun onSurveysRefreshedForPlacement(placementTag: String)
}
