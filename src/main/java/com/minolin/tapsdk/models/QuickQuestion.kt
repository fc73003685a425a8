package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * The whole message of onMinoLinDataReceived: {"type": "quick_questions", "payload": {…}}.
 */
@Serializable
data class QuickQuestion(val type: String, val payload: QuickQuestionsDataPayload)
