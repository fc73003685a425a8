package com.minolin.tapsdk.internal.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Orca's onScheduleNotifications message.
 */
@InternalSerializationApi
@Serializable
internal data class TRNotification(
    @SerialName("cancel_all") val cancelAll: Boolean? = null,
    @SerialName("notification_items") val notificationItems: List<TRNotificationItem>? = null,
    val options: TRNotificationOptions? = null
)
