package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One question of a quick-questions payload, with the user's answer.
 */
@Serializable
data class QuickQuestionsDataPayloadQuestion(
    @SerialName("question_identifier") val questionIdentifier: String,
    @SerialName("question_text") val questionText: String,
    @SerialName("question_type") val questionType: String,
    @SerialName("user_answer") val userAnswer: JsonElement? = null
)
