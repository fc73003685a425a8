/*
 * Receives all rewards of one delivery together as a list of TRReward.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

fun interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}
