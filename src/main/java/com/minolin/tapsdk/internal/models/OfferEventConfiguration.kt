package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

/** An interstitial's configuration, one per orientation. */
@Serializable
data class OfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
)
