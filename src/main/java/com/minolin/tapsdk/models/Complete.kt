package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the user completed the quick questions.
 */
@Serializable
data class Complete(@SerialName("completed_at") val completedAt: String? = null)
