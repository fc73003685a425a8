/*
 * Serializable record holding a tag, an error and an offer, each optional and null when absent
 * from the input.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null
)
