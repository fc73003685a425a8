package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.Serializable

/** A placement's offer: the surveys it has. */
@Serializable
data class TROffer(val surveys: List<TRSurvey>? = null)
