/*
 * Decodes a JSON placement_tag field into placementTag, which is null when the field is missing.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSurveyRefreshPayload(@SerialName("placement_tag") val placementTag: String? = null)
