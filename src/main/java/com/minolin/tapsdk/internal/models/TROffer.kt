package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.Serializable

/** A placement's offer: the surveys it has. */
@Serializable
data class TROffer(val surveys: List<TRSurvey>? = null)

/** An interstitial's configuration, one per orientation. */
@Serializable
data class OfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
)
