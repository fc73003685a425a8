package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saved to the preferences under the same names, where the notification code reads them back.
 */
@Serializable
data class TRNotificationOptions(
    @SerialName("notification_can_prompt") val canPrompt: Boolean? = null,
    @SerialName("notification_reprompt_interval_millis") val repromptIntervalMillis: Long? = null,
    @SerialName("tap-notifications-enabled") val notificationsEnabled: Boolean? = null
)
