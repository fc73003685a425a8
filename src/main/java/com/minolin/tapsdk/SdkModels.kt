package com.minolin.tapsdk

import app.security.SecurityHashSerializer
import kotlinx.serialization.Serializable

/** An event the SDK reports to orca through captureSdkEvent. */
data class SdkEventDetail(val message: String, val className: String)

/** Which of the SDK's web views is open; parameterValue is what remote events carry. */
enum class WebViewTypeOpen(val parameterValue: String) {
    NONE("none"),
    INTERSTITIAL("interstitial"),
    SURVEY_WALL("survey_wall")
}

/** Optional settings of MinoLin.initialize. */
data class TapInitOptions(
    val userAttributes: HashMap<String, Any>? = null,
    val clearPreviousAttributes: Boolean? = false
)

/** A placement's signature for its wall URLs, from orca's onStoreSecurityHash. */
@Serializable(with = SecurityHashSerializer::class)
data class SecurityHash(val placementTag: String?, val secToken: String?, val secTimestamp: String?)
