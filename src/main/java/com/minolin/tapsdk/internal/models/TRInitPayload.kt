package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Orca's onAppInitialized payload; log_level indexes LogLevel.
 */
@Serializable
data class TRInitPayload(
    @SerialName("user_identifier") val userIdentifier: String? = null,
    @SerialName("log_level") val logLevel: Int? = null
)
