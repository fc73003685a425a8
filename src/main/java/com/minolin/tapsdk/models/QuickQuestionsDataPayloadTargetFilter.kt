package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filter for targeting quick questions
 */
@Serializable
data class QuickQuestionsDataPayloadTargetFilter(
    @SerialName("filter_attribute_name") val filterAttributeName: String,
    @SerialName("filter_operator") val filterOperator: String,
    @SerialName("filter_value") val filterValue: String,
    @SerialName("user_value") val userValue: String
)
