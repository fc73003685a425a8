package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One element of the rewards array that orca sends with onMinoLinDidReceiveRewards.
 */
@Serializable
data class TRReward(
    @SerialName("reward_amount") val rewardAmount: Int? = null,
    @SerialName("currency_name") val currencyName: String? = null
)
