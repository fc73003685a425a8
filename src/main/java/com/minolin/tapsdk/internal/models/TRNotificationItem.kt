/*
 * Represents one notification record that kotlinx.serialization converts to and from JSON, mapping
 * the snake_case keys to these properties.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only placementTag, imageUrl and surveyId have defaults, so only those keys may be missing when
 * decoding; imageUrl is mutable and can be changed after decoding.
 */
@InternalSerializationApi
@Serializable
internal data class TRNotificationItem(
    val identifier: String,
    val title: String,
    val body: String,
    val command: String,
    @SerialName("scheduled_date") val scheduledDate: String,
    @SerialName("placement_tag") val placementTag: String? = null,
    @SerialName("image_url") var imageUrl: String? = null,
    @SerialName("survey_id") val surveyId: String? = null,
    @SerialName("allow_in_app") val allowInApp: Boolean
)
