/*
 * Declares the kotlinx.serialization model that maps snake_case JSON keys onto Kotlin properties
 * through @SerialName.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so with default Json settings every key must appear; only complete and
 * targetAudience may be null. The generated equals compares the targetAudience array by reference.
 */
@Serializable
data class QQPayload(
    @SerialName("survey_identifier") val surveyIdentifier: String,
    @SerialName("app_name") val appName: String,
    @SerialName("api_token") val apiToken: String,
    @SerialName("sdk_version") val sdkVersion: String,
    @SerialName("platform") val platform: String,
    @SerialName("placement_tag") val placementTag: String,
    @SerialName("user_identifier") val userIdentifier: String,
    @SerialName("user_locale") val userLocale: String,
    @SerialName("seen_at") val seenAt: String,
    @SerialName("complete") val complete: Complete?,
    @SerialName("questions") val questions: List<Question>,
    @SerialName("target_audience") val targetAudience: Array<Map<String, String>>?,
)
