package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A survey offered on a placement.
 */
@Serializable
data class TRSurvey(
    @SerialName("survey_identifier") val surveyId: String? = null,
    @SerialName("reward_amount") val rewardAmount: Int? = null,
    @SerialName("currency_name") val currencyName: String? = null
)
